/*
 * Builds a list of Num values from start up to, but not including, end.
 */
package jin.lang

internal object RangeBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal {
        // Every argument is checked to be a number before the argument count is checked.
        val nums = args.mapIndexed { index, _ -> argNum(args, index, line, "range") }
        // One argument counts from 0, so range(3) gives [0, 1, 2]; two give start to end, so
        // range(2, 5) gives [2, 3, 4].
        val (start, end) = when (nums.size) {
            1 -> 0L to wholeNumber(nums[0], line, "range")
            2 -> wholeNumber(nums[0], line, "range") to
                wholeNumber(nums[1], line, "range")
            else -> throw JinError(line, "range() takes 1 or 2 arguments (got ${args.size})")
        }
        // Equal start and end pass this check and yield an empty list.
        if (end < start) throw JinError(line, "range() end is before start")
        if (end - start > 1_000_000) throw JinError(line, "range() too large")
        val list = ArrayList<JVal>()
        var i = start
        while (i < end) { list.add(JVal.Num(i.toDouble())); i++ }
        return JVal.JList(list)
    }
}
