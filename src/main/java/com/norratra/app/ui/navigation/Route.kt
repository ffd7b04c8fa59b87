/*
 * Holds route templates; create fills {id}, so Detail.create("42") gives "detail/42".
 */
package com.norratra.app.ui.navigation

sealed class Route(val path: String) {
    data object Home : Route("home")
    data object Recording : Route("recording/{id}") {
        fun create(id: String) = "recording/$id"
    }
    data object Detail : Route("detail/{id}") {
        fun create(id: String) = "detail/$id"
    }
}
