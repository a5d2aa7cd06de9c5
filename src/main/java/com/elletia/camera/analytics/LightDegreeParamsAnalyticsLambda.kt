/*
 * Buckets a light degree into a range label under light_degree1. Null and 0 map to "0", 60 and 100
 * get exact labels of their own, and other values fall into ranges about ten wide.
 */
package com.elletia.camera.analytics

internal class LightDegreeParamsAnalyticsLambda(private val degree: Int?) : () -> Unit {
    override fun invoke() {
        if (degree == null || degree == 0) {
            Analytics.putAnalyzeString("light_degree1", "0")
        } else if (degree <= 10) {
            Analytics.putAnalyzeString("light_degree1", "1~10")
        } else if (degree <= 20) {
            Analytics.putAnalyzeString("light_degree1", "11~20")
        } else if (degree <= 30) {
            Analytics.putAnalyzeString("light_degree1", "21~30")
        } else if (degree <= 40) {
            Analytics.putAnalyzeString("light_degree1", "31~40")
        } else if (degree <= 50) {
            Analytics.putAnalyzeString("light_degree1", "41~50")
        } else if (degree <= 59) {
            Analytics.putAnalyzeString("light_degree1", "51~59")
        } else if (degree == 60) {
            Analytics.putAnalyzeString("light_degree1", "60")
        } else if (degree <= 70) {
            Analytics.putAnalyzeString("light_degree1", "61~70")
        } else if (degree <= 80) {
            Analytics.putAnalyzeString("light_degree1", "71~80")
        } else if (degree <= 90) {
            Analytics.putAnalyzeString("light_degree1", "81~90")
        } else if (degree <= 99) {
            Analytics.putAnalyzeString("light_degree1", "91~99")
        } else if (degree == 100) {
            Analytics.putAnalyzeString("light_degree1", "100")
        } else {
            Analytics.putAnalyzeString("light_degree1", "0")
        }
    }
}
