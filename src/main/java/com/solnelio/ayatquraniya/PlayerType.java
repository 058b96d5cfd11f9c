/*
 * Player kinds; STREAM is the only constant declared.
 */
package com.solnelio.ayatquraniya;

enum PlayerType {
    STREAM
}
