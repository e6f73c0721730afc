package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse

/**
 * The session's login data: the access token and its lifetime in seconds.
 */
class LoginDataWrapper(val accessToken: String?, val expiresIn: Int) {

    constructor(data: LoginResponse.Data) : this(data.accessToken, data.expiresIn)
}
