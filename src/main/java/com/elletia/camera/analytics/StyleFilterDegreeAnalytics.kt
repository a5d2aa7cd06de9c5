/*
 * Maps a nullable filter strength to a range label and records it under both style_filter_degree
 * and party_style_filter_degree each time the instance is invoked as a function. The checks run
 * from top to bottom, and each one returns after writing, so the first range that matches decides
 * the label. The two keys always get the same label.
 */
package com.elletia.camera.analytics

internal class StyleFilterDegreeAnalytics(private val degree: Int?) : () -> Unit {
    override fun invoke() {
        // Null and zero share the "0" label, and after this check degree is smart-cast to a
        // non-null Int for the comparisons below.
        if (degree == 0 || degree == null) {
            Analytics.putAnalyzeString("style_filter_degree","0")
            Analytics.putAnalyzeString("party_style_filter_degree","0")
            return
        }

        // Only the upper bound is tested here, so any nonzero value up to 10 matches, including
        // negatives; for example, -5 records "1~10".
        if(degree <= 10){
            Analytics.putAnalyzeString("style_filter_degree","1~10")
            Analytics.putAnalyzeString("party_style_filter_degree","1~10")
            return
        }

        if(degree in 11..20){
            Analytics.putAnalyzeString("style_filter_degree","11~20")
            Analytics.putAnalyzeString("party_style_filter_degree","11~20")
            return
        }

        if(degree in 21..30){
            Analytics.putAnalyzeString("style_filter_degree","21~30")
            Analytics.putAnalyzeString("party_style_filter_degree","21~30")
            return
        }

        if(degree in 31..40){
            Analytics.putAnalyzeString("style_filter_degree","31~40")
            Analytics.putAnalyzeString("party_style_filter_degree","31~40")
            return
        }


        if(degree in 41..50){
            Analytics.putAnalyzeString("style_filter_degree","41~50")
            Analytics.putAnalyzeString("party_style_filter_degree","41~50")
            return
        }

        // This range stops at 59 because 60 has its own label just below.
        if(degree in 51..59){
            Analytics.putAnalyzeString("style_filter_degree","51~59")
            Analytics.putAnalyzeString("party_style_filter_degree","51~59")
            return
        }

        if(degree == 60){
            Analytics.putAnalyzeString("style_filter_degree","60")
            Analytics.putAnalyzeString("party_style_filter_degree","60")
            return
        }


        if(degree in 61..70){
            Analytics.putAnalyzeString("style_filter_degree","61~70")
            Analytics.putAnalyzeString("party_style_filter_degree","61~70")
            return
        }

        if(degree in 71..80){
            Analytics.putAnalyzeString("style_filter_degree","71~80")
            Analytics.putAnalyzeString("party_style_filter_degree","71~80")
            return
        }

        if(degree in 81..90){
            Analytics.putAnalyzeString("style_filter_degree","81~90")
            Analytics.putAnalyzeString("party_style_filter_degree","81~90")
            return
        }

        if(degree in 91..99){
            Analytics.putAnalyzeString("style_filter_degree","91~99")
            Analytics.putAnalyzeString("party_style_filter_degree","91~99")
            return
        }

        // Reached only by values above 99; for example, 150 is recorded as "100".
        Analytics.putAnalyzeString("style_filter_degree","100")
        Analytics.putAnalyzeString("party_style_filter_degree","100")
    }

}
