package com.fenvovia.lite

/** A backend category with its item [count] and [icon] URL ("" when it has none). */
data class Cat (val id: Int, val name: String, val count: Int, val icon: String)
