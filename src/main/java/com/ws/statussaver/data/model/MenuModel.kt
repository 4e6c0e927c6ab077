/*
 * Holds a title, a subtitle and an icon resource id.
 */
package com.ws.statussaver.data.model

data class MenuModel(
    val title:String,val subTitle:String,val icon:Int

)
