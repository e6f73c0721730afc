package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the change password call; the server compares new and repeat itself.
 */
class ChangeUserPasswordRequest(
    @SerializedName("oldPassword")
    val oldPassword: String?,
    @SerializedName("newPassword")
    val newPassword: String?,
    @SerializedName("repeatPassword")
    val repeatPassword: String?
)
