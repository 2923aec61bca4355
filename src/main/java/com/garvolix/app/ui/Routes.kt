package com.garvolix.app.ui

/** Builds the routes, with their arguments, of the nav graph in AppRootScaffoldContent. */
object Routes {
    /** draft/{mode}/{space} */
    fun draft(mode: String, space: String): String = "draft/$mode/$space"

    /** agreement/{id} */
    fun agreementDetail(id: String): String = "agreement/$id"

    /** listening_confirm?agreementId={agreementId}; with no id, the list of pending records. */
    fun listeningConfirm(agreementId: String? = null): String =
        if (agreementId == null) "listening_confirm"
        else "listening_confirm?agreementId=$agreementId"

    /** in_person/{token} */
    fun inPersonConfirm(token: String): String = "in_person/$token"

    /** payment/{orderId} */
    fun payment(orderId: String): String = "payment/$orderId"
}
