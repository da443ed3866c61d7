/*
 * Wraps a VerificationResponsePayload in its own type, so collectors of Any events can match it by
 * class.
 */
package com.example.mydocamann.ui.common

import com.example.mydocamann.network.dto.VerificationResponsePayload

data class VerificationEvent(val payload: VerificationResponsePayload)
