/*
 * Key listener base for a KeyboardView. onKey sends the delete code to onDelete and turns every
 * other code into a char for onCharacter, and subclasses supply both methods. onPress and
 * onRelease turn the key preview popup on and off and reset its offset. They share the isPressed
 * flag with a delayed task. Text input and swipes are ignored.
 */
package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;

abstract public class SecureKeyboardListenerBase implements KeyboardView.OnKeyboardActionListener {

	private KeyboardView mKeyboardView;
	private boolean isPressed = false;

	public SecureKeyboardListenerBase(KeyboardView keyboardView) {
		mKeyboardView = keyboardView;
	}

	public KeyboardView getKeyboardView() {
		return mKeyboardView;
	}

	public void onReset() {}
	
	public abstract void onCharacter(char primaryCode);
	public abstract void onDelete();

	/* KeyboardView.OnKeyboardActionListener interface methods */

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				onDelete();
				break;
			default:
				// The code is cast straight to a char; for example 97 becomes 'a', then 'A' if the
				// view is shifted.
				char code = (char)primaryCode;
				if (getKeyboardView() != null && getKeyboardView().isShifted())
					code = Character.toUpperCase(code);
				onCharacter(code);
		}
	}

	@Override
	public void onPress(int primaryCode) {
		// This is set before the preview choice so that a release task still pending sees a key
		// held and keeps the popup offset.
		isPressed = true;
		// 미리보기 팝업 설정
		if (primaryCode == Keyboard.KEYCODE_DELETE 		// DELETE
				|| primaryCode == -8
				|| primaryCode == Keyboard.KEYCODE_SHIFT // SHIFT
				|| primaryCode == Keyboard.KEYCODE_MODE_CHANGE	// 특수 키 보드 전환
				|| primaryCode == -7					// 키 배열 변경
				|| primaryCode == 32) {					// SPACE
			this.getKeyboardView().setPreviewEnabled(false);		// 미리보기 팝업 사용 안함.(enabled = false)
		} else {
			this.getKeyboardView().setPreviewEnabled(true);		// 미리보기 팝업 사용함(enabled = true)
		}
	}

	@Override
	public void onRelease(int primaryCode) {
		isPressed = false;
		// The popup offset resets to 0,0 after 100 ms, but only if no key was pressed in that
		// time.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				if (!isPressed) {
					// popup의 위치를 기본값(0x0)으로 초기화
					getKeyboardView().setPopupOffset(0, 0);
				}
			}
		}, 100);
		// The preview is turned off at once on release, while the offset reset waits for the
		// delay.
		this.getKeyboardView().setPreviewEnabled(false);
	}

	@Override
	public void onText(CharSequence charSequence) {}

	@Override
	public void swipeDown() {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeUp() {}
}
