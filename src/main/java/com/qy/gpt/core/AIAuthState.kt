/*
 * Declares three authentication states: None, Succeed and Failed.
 */
package com.qy.gpt.core

enum class AIAuthState {
    None,
    Succeed,
    Failed
}
