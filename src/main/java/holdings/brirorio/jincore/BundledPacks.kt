/*
 * Holds five theme packs as raw JSON text, with ALL_JSON gathering them into one list, so turning
 * the text into a theme falls to whoever reads these strings. The packs come in two shapes:
 * schema/1 packs give the price as "csp" and carry a "sounds" layer, while schema/2 packs give it
 * as "cents" and carry a "tiles" layer instead. Eight-digit colours put alpha first, so
 * "#3330D8C4" is the accent 30D8C4 at alpha 0x33. In every pack, each ridge's base grows down the
 * array, and the last ridge's mist is fully transparent.
 */
package holdings.brirorio.jincore

/**
 * Bundled curated theme packs, each a self-contained Theme Pack
 * (`jin-theme-pack/N`) stored as its JSON text.
 */
object BundledPacks {

    /** Calm, legible, schema/2, free. */
    val TIDEWATER: String = """{"schema":"jin-theme-pack/2","id":"tidewater","name":"Tidewater","universe":"jin","author":"jin-council","version":1,
 "blurb":"Deep slate and one clear teal, calm and easy on the eyes at night. Placeholder scenery.","price":{"cents":0},
 "layers":{
  "palette":{"bg":"#0B1215","surface":"#142026","surfaceHi":"#1C2C33","accent":"#30D8C4","onAccent":"#06201D","text":"#E8F3F2","muted":"#93A9AC","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"sans","body":"sans","titleSize":26,"titleCaps":false,"radius":18,"layout":"list","backdrop":"none","enter":"rise"},
  "icons":{"nav":["⌂","◈","◎","✎","⋯"],"glyphs":{"capsa":"◈","social":"◎","school":"✎","layers":"≋","nodes":"◉","court":"⚖","themes":"◐","search":"⌕","messenger":"✉","agents":"◇","shell":"⌂"}},
  "scenery":{"sky":["#071013","#0E1C21","#163036"],"orb":{"color":"#3330D8C4","x":0.78,"y":0.2,"r":0.11,"halo":"#1A30D8C4"},
   "ridges":[{"seed":301,"base":0.84,"amp":0.06,"peaks":6,"color":"#10242A","mist":"#2230D8C4"},
             {"seed":307,"base":0.96,"amp":0.05,"peaks":8,"color":"#081417","mist":"#00000000"}],
   "stars":12,"seal":"#30D8C4"},
  "tiles":{"shape":"rounded","columns":2,"borderDp":1}}}"""

    /**
     * This is a schema/1 pack, so it has no "tiles" layer and its price is in "csp". It has four
     * ridges, with bases rising from 0.60 to 0.97. The "pavilion" names its ridge by a position in
     * that ridges array, so adding, removing or reordering ridges moves where the pavilion sits.
     * The pines and birds are given only as a count and a colour.
     */
    val THREE_KINGDOMS: String = """{"schema":"jin-theme-pack/1","id":"three-kingdoms","name":"Three Kingdoms · 三國","universe":"three-kingdoms","author":"jin-council","version":1,
 "blurb":"War-banner vermilion on river-valley slate: three realms, one river, watchtowers in the mist.","price":{"csp":0},
 "layers":{
  "palette":{"bg":"#0E1218","surface":"#171D26","surfaceHi":"#1F2A38","accent":"#D9573B","onAccent":"#14100C","text":"#EFE7D6","muted":"#9BA6B3","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"serif-bold","body":"serif","titleSize":27,"titleCaps":false,"radius":14,"layout":"grid2","backdrop":"lattice","enter":"unfurl"},
  "icons":{"nav":["城","寶","社","學","更"],"glyphs":{"capsa":"寶","social":"社","school":"學","layers":"層","nodes":"節","court":"朝","themes":"彩","search":"尋","messenger":"信","agents":"將","shell":"殿"}},
  "scenery":{"sky":["#0B0F16","#2B3A4E","#B9694A"],"orb":{"color":"#F2C46B","x":0.74,"y":0.27,"r":0.10,"halo":"#44D9573B"},
   "ridges":[{"seed":101,"base":0.60,"amp":0.19,"peaks":3,"color":"#3D5568","mist":"#66F2C46B"},
             {"seed":103,"base":0.72,"amp":0.19,"peaks":4,"color":"#27394B","mist":"#667FA3BF"},
             {"seed":107,"base":0.84,"amp":0.16,"peaks":3,"color":"#16222E","mist":"#554F6C85"},
             {"seed":109,"base":0.97,"amp":0.12,"peaks":5,"color":"#0A1017","mist":"#00000000"}],
   "pavilion":{"ridge":1,"x":0.72,"color":"#D9573B"},"pines":{"count":6,"color":"#070B10"},"birds":{"count":4,"color":"#EFE7D6"},"stars":0,"seal":"#F2C46B"},
  "sounds":{"default":"off"}}}"""

    /**
     * This is a schema/1 pack. Several glyph keys share one symbol; for example, "layers" and
     * "capsa" are both "≋". Both ridges have a transparent mist, so the low, many-peaked ridges
     * (amp 0.03 and 0.04) draw as flat shapes.
     */
    val DASHEDGE: String = """{"schema":"jin-theme-pack/1","id":"dashedge","name":"DashEdge · Night Drive","universe":"dashedge","author":"jin-council","version":1,
 "blurb":"Asphalt black, headlight white and one electric cyan: a dashboard on a night drive.","price":{"csp":0},
 "layers":{
  "palette":{"bg":"#0D1116","surface":"#1A2027","surfaceHi":"#222A32","accent":"#2EC4F1","onAccent":"#0D1116","text":"#F2F5F7","muted":"#9AA7B2","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"sans","body":"sans","titleSize":26,"titleCaps":false,"radius":20,"layout":"list","backdrop":"none","enter":"rise"},
  "icons":{"nav":["⌂","➜","≋","◉","⋯"],"glyphs":{"capsa":"≋","social":"◉","school":"⌖","layers":"≋","nodes":"◉","court":"➜","themes":"◉","search":"⌖","messenger":"➜","agents":"◉","shell":"⌂"}},
  "scenery":{"sky":["#080B0F","#0D1116","#16202A"],"orb":{"color":"#2D2EC4F1","x":0.5,"y":0.16,"r":0.12,"halo":"#162EC4F1"},
   "ridges":[{"seed":211,"base":0.90,"amp":0.03,"peaks":9,"color":"#121A22","mist":"#00000000"},
             {"seed":223,"base":1.00,"amp":0.04,"peaks":7,"color":"#0A0E12","mist":"#00000000"}],
   "stars":0,"seal":"#2EC4F1"},
  "sounds":{"default":"off"}}}"""

    /**
     * This is a schema/2 pack. It is the only one whose orb sits on the left (x 0.25). Its "tiles"
     * layer sets borderDp to 0, where Tidewater uses 1 and High Contrast uses 2. Nine pines stand
     * over three ridges.
     */
    val TIMBERLINE: String = """{"schema":"jin-theme-pack/2","id":"timberline","name":"Timberline","universe":"jin","author":"jin-council","version":1,
 "blurb":"Bark brown, moss green and lantern amber, a cabin at the forest edge. Placeholder scenery.","price":{"cents":0},
 "layers":{
  "palette":{"bg":"#15110C","surface":"#211A13","surfaceHi":"#2C231A","accent":"#E0A458","onAccent":"#1F1408","text":"#F1E8DA","muted":"#B0A390","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"serif-bold","body":"sans","titleSize":27,"titleCaps":false,"radius":10,"layout":"grid2","backdrop":"none","enter":"rise"},
  "icons":{"nav":["⌂","▣","♣","✎","⋯"],"glyphs":{"capsa":"▣","social":"♣","school":"✎","layers":"≡","nodes":"◉","court":"⚖","themes":"✿","search":"⌕","messenger":"✉","agents":"♠","shell":"⌂"}},
  "scenery":{"sky":["#120E0A","#2A2017","#5A3F24"],"orb":{"color":"#E0A458","x":0.25,"y":0.3,"r":0.08,"halo":"#33E0A458"},
   "ridges":[{"seed":401,"base":0.66,"amp":0.16,"peaks":4,"color":"#2F3B26","mist":"#44E0A458"},
             {"seed":409,"base":0.80,"amp":0.14,"peaks":5,"color":"#1F2A1A","mist":"#33B0A390"},
             {"seed":419,"base":0.95,"amp":0.10,"peaks":6,"color":"#0F150D","mist":"#00000000"}],
   "pines":{"count":9,"color":"#0B0F09"},"stars":0,"seal":"#E0A458"},
  "tiles":{"shape":"rounded","columns":2,"borderDp":0}}}"""

    /**
     * This pack gives up scenery and motion for legibility. It has no orb, an all-black sky, and a
     * single ridge with amp 0.01 and one peak on a black colour. Together with an "enter" of
     * "none", a radius of 2 and square tiles with 2dp borders, this leaves little beyond text and
     * accent.
     */
    val HIGH_CONTRAST: String = """{"schema":"jin-theme-pack/2","id":"high-contrast","name":"High Contrast","universe":"jin","author":"jin-council","version":1,
 "blurb":"Black, white and bright yellow with large type and plain backgrounds, for the strongest legibility.","price":{"cents":0},
 "layers":{
  "palette":{"bg":"#000000","surface":"#000000","surfaceHi":"#1A1A1A","accent":"#FFE14D","onAccent":"#000000","text":"#FFFFFF","muted":"#D6D6D6","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"sans","body":"sans","titleSize":30,"titleCaps":false,"radius":2,"layout":"list","backdrop":"none","enter":"none"},
  "icons":{"nav":["⌂","◈","◎","✎","⋯"],"glyphs":{"capsa":"◈","social":"◎","school":"✎","layers":"≡","nodes":"●","court":"⚖","themes":"◐","search":"⌕","messenger":"✉","agents":"◆","shell":"⌂"}},
  "scenery":{"sky":["#000000","#000000","#000000"],"ridges":[{"seed":501,"base":0.98,"amp":0.01,"peaks":1,"color":"#000000","mist":"#00000000"}],"stars":0,"seal":"#FFE14D"},
  "tiles":{"shape":"square","columns":2,"borderDp":2}}}"""

    /**
     * The list order differs from the order the packs are declared in, so any code that takes its
     * order or its first item gets Three Kingdoms, not Tidewater. ALL_JSON is declared last, so
     * every pack string it lists is already set up when the list is built.
     */
    val ALL_JSON: List<String> = listOf(THREE_KINGDOMS, DASHEDGE, TIDEWATER, TIMBERLINE, HIGH_CONTRAST)
}
