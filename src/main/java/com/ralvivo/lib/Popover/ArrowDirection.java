/*
 * Picks the popover's arrow: down when it sits above its anchor, up when below.
 */
package com.ralvivo.lib.Popover;

public enum  ArrowDirection {
    ARROW_DIRECTION_UP,
    ARROW_DIRECTION_DOWN
}
