/*
 * Callback for a tap on a row's icon, given that row's position.
 */
package com.selberen.bestcrypt.adapter;

public interface OnItemToggleListener {
  void onItemToggle(int position);
}
