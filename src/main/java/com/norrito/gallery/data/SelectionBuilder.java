/*
 * Pairs selection text with its positional arguments, kept in matching order.
 */
package com.norrito.gallery.data;

import java.util.ArrayList;

final class SelectionBuilder {
    final StringBuilder selection = new StringBuilder();
    final ArrayList<String> args = new ArrayList<String>();
}
