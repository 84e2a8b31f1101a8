package dev.melretec.lawsoncycles

import org.json.JSONObject

/**
 * One course module with its lessons, drawn as a column of the Learn tab.
 */
internal class RootSection(val module: JSONObject, val lessons: List<JSONObject>)
