/*
 * Maps a nullable makeup strength to a range label under style_makeup_degree when invoked. It uses
 * the same first-match, return-early ranges as the filter version but writes only one key.
 */
package com.elletia.camera.analytics

internal class StyleMakeupDegreeAnalytics(private val degree: Int?) : () -> Unit {
    override fun invoke() {
        // Null and zero both report "0", and degree is non-null from here on.
        if (degree == 0 || degree == null) {
            Analytics.putAnalyzeString("style_makeup_degree","0")
            return
        }

        // Any nonzero value up to 10, negatives included, is labelled "1~10".
        if(degree <= 10){
            Analytics.putAnalyzeString("style_makeup_degree","1~10")
            return
        }

        if(degree in 11..20){
            Analytics.putAnalyzeString("style_makeup_degree","11~20")
            return
        }

        if(degree in 21..30){
            Analytics.putAnalyzeString("style_makeup_degree","21~30")
            return
        }

        if(degree in 31..40){
            Analytics.putAnalyzeString("style_makeup_degree","31~40")
            return
        }


        if(degree in 41..50){
            Analytics.putAnalyzeString("style_makeup_degree","41~50")
            return
        }

        if(degree in 51..59){
            Analytics.putAnalyzeString("style_makeup_degree","51~59")
            return
        }

        // 60 is reported on its own, so 51..59 and 61..70 leave it out.
        if(degree == 60){
            Analytics.putAnalyzeString("style_makeup_degree","60")
            return
        }


        if(degree in 61..70){
            Analytics.putAnalyzeString("style_makeup_degree","61~70")
            return
        }

        if(degree in 71..80){
            Analytics.putAnalyzeString("style_makeup_degree","71~80")
            return
        }

        if(degree in 81..90){
            Analytics.putAnalyzeString("style_makeup_degree","81~90")
            return
        }

        if(degree in 91..99){
            Analytics.putAnalyzeString("style_makeup_degree","91~99")
            return
        }

        // Every value above 99 falls through to "100".
        Analytics.putAnalyzeString("style_makeup_degree","100")
    }

}
