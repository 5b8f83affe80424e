// Stand-in for io.github.mthli.knife.KnifeParser of the Knife rich-text library (not served by any
// registry). The app's MyKnifeParser extends it and brings all of its own conversion code, so the
// base holds nothing the app calls.
package io.github.mthli.knife;

public class KnifeParser {
}
