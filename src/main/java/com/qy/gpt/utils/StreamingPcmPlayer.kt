package com.qy.gpt.utils

/**
 * The streaming player GPTCentral plays the multimodal answers with: PcmPlayer, which ends its
 * stream and fires the completion handler once the end flag has come and its queue is drained.
 */
typealias StreamingPcmPlayer = PcmPlayer
