package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

// ── 认证 ──
@Serializable
data class LoginRequest(val email: String, val password: String)
