/*
 * Only STREAM exists, so any stored player type other than "STREAM" fails valueOf.
 */
package com.fenvivo.edotarisnafullmp3;

/** How the player gets its audio: STREAM plays tracks from their source. */
enum PlayerType {
    STREAM
}
