/*
 * Defines a closed set of four enum constants, so a when over Enter can be exhaustive.
 */
package holdings.brirorio.jincore

enum class Enter { UNFURL, FADE, RISE, NONE }
