package com.dormeno.engine

/** Name of the prediction engine module. */
const val ENGINE_MODULE = "tide-engine"
