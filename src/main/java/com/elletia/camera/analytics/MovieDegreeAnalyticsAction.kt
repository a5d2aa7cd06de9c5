/*
 * Turns a nullable movie degree into a text range and records it under movie_degree when the
 * action is invoked as a function.
 */
package com.elletia.camera.analytics

/**
 * Movie Degree analytics action
 */
class MovieDegreeAnalyticsAction internal constructor(private val degree: Int?) : () -> Unit {

    override fun invoke() {
        // Null and zero both report "0".
        if (degree == null || degree == 0) {
            Analytics.putAnalyzeString("movie_degree", "0")
        } else if (degree <= 10) {
            Analytics.putAnalyzeString("movie_degree", "1~10")
        } else if (degree <= 20) {
            Analytics.putAnalyzeString("movie_degree", "11~20")
        } else if (degree <= 30) {
            Analytics.putAnalyzeString("movie_degree", "21~30")
        } else if (degree <= 40) {
            Analytics.putAnalyzeString("movie_degree", "31~40")
        } else if (degree <= 50) {
            Analytics.putAnalyzeString("movie_degree", "41~50")
        } else if (degree <= 59) {
            Analytics.putAnalyzeString("movie_degree", "51~59")
        } else if (degree == 60) {
            Analytics.putAnalyzeString("movie_degree", "60")
        } else if (degree <= 70) {
            Analytics.putAnalyzeString("movie_degree", "61~70")
        } else if (degree <= 80) {
            Analytics.putAnalyzeString("movie_degree", "71~80")
        } else if (degree <= 90) {
            Analytics.putAnalyzeString("movie_degree", "81~90")
        } else if (degree <= 99) {
            Analytics.putAnalyzeString("movie_degree", "91~99")
        } else {
            // Any degree above 99 falls here, so 150 also reports "100".
            Analytics.putAnalyzeString("movie_degree", "100")
        }
    }
}
