/*
 * Narrows the base listener. Code -7 rearranges the keys of a SecureKeyboard and redraws them all,
 * mode-change and shift keys do nothing, and any other code goes to the base onKey.
 */
package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import keypad.SecureKeyboard;

public abstract class SecureKeyboardSpecialKeyListener extends SecureKeyboardListenerBase {

	public SecureKeyboardSpecialKeyListener(KeyboardView keyboardView) {
		super(keyboardView);
	}
	
	@Override
	public void onReset() {
		super.onReset();
	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case -7:	// 키 배열 변경
			// If the current keyboard is not a SecureKeyboard, a -7 key is dropped.
			if (this.getKeyboardView().getKeyboard() instanceof SecureKeyboard) {
				((SecureKeyboard)this.getKeyboardView().getKeyboard()).rearrangeKeys();
				this.getKeyboardView().invalidateAllKeys();
			}
            break;
		case Keyboard.KEYCODE_MODE_CHANGE:	// 특수 키 보드 전환
		case Keyboard.KEYCODE_SHIFT:	// 소문자 대문자 전환
			break;
		default:
			super.onKey(primaryCode, keyCodes);
		}
	}
}
