package com.norlafen.daniApp.models

import java.io.Serializable

data class OrderData(var id: Int) : Serializable
