package tw.gov.alvavo.tfd.protector;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a field to at most maxLength characters: whatever is typed past it is cut off.
 */
public class MagicTextLengthWatcher implements TextWatcher {
    private final int maxLength;

    public MagicTextLengthWatcher(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            s.delete(maxLength, s.length());
        }
    }
}
