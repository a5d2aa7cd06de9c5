/*
 * Sorts a zoom factor into one-unit ranges under the zoom key. Exactly 1 and anything from 8
 * upward get single-number labels.
 */
package com.elletia.camera.analytics

internal class ZoomParamsAnalytics(private val value : Float) : () -> Unit {

    override fun invoke() {
        // Only exactly 1 gets "1". Any other value up to 2, including values below 1 such as 0.5,
        // falls to "1~2".
        if(value == 1F){
            Analytics.putAnalyzeString("zoom","1")
        }else if(value <= 2){
            Analytics.putAnalyzeString("zoom","1~2")
        }else if(value <=3){
            Analytics.putAnalyzeString("zoom","2~3")
        }else if(value <= 4){
            Analytics.putAnalyzeString("zoom","3~4")
        }else if(value <= 5){
            Analytics.putAnalyzeString("zoom","4~5")
        }else if(value <= 6){
            Analytics.putAnalyzeString("zoom","5~6")
        }else if(value <= 7){
            Analytics.putAnalyzeString("zoom","6~7")
        }else if(value < 8){
            Analytics.putAnalyzeString("zoom","7~8")
        }else{
            Analytics.putAnalyzeString("zoom","8")
        }
    }

}
