/*
 * Dialog that edits an EditTextPreference value with its own layout and buttons and validates
 * input by type code. newInstance packs the key, hint, type and range into arguments.
 * onBindDialogView sets the keyboard type, fills in the current text and wires the cancel and OK
 * buttons. OK runs isValidInput. A valid value goes through the change listener, is stored if
 * accepted, and the dialog closes. An invalid value keeps the dialog open and shows a toast.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.tencent.mps.clientsdkdemo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextPreferenceDialogFragmentCompat extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
    private static final String TAG = "EditTextPreference";

    private static final String ARG_INPUT_TYPE = "inputType";
    private static final String ARG_INPUT_HINT = "inputHint";
    private static final String ARG_INPUT_RANGE_FOR_NUMBER = "inputRangeForNumber";

    public static EditTextPreferenceDialogFragmentCompat newInstance(String key, String hint, int type, String rangeForNumber) {
        final EditTextPreferenceDialogFragmentCompat fragment = new EditTextPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        b.putString(ARG_INPUT_HINT, hint);
        b.putInt(ARG_INPUT_TYPE, type);
        b.putString(ARG_INPUT_RANGE_FOR_NUMBER, rangeForNumber);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // No parent is passed because the dialog itself hosts this view.
        return LayoutInflater.from(context).inflate(R.layout.preference_edittext_dialog, null);
    }

    private void setEdittextParams(@Nullable EditText editText, int inputType, @Nullable String hint) {
        if (editText == null) {
            return;
        }

        // Maps the type code to a keyboard: 1 is a signed number, 0 is a decimal number, and 2, 3
        // or any unknown code gets plain text.
        switch (inputType) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;

            case 0:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;

            case 2:
            case 3:
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Prefills the current value and puts the cursor at its end.
        editText.setText(getEditTextPreference().getText());
        editText.setSelection(editText.getText().length());
        if (TextUtils.isEmpty(hint)) {
            return;
        }

        editText.setHint(hint);
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        final EditText editText = view.findViewById(android.R.id.edit);
        // A missing type argument reads as 0, which makes the field decimal.
        int inputType = getArguments().getInt(ARG_INPUT_TYPE);
        String hint = getArguments().getString(ARG_INPUT_HINT);

        setEdittextParams(editText, inputType, hint);

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> getDialog().dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            if (editText == null) {
                return;
            }

            String inputValue = editText.getText().toString();
            String range = getArguments().getString(ARG_INPUT_RANGE_FOR_NUMBER);
            if (isValidInput(inputValue, inputType, range)) {
                // The change listener can veto the value; the dialog still closes because the
                // input itself was valid.
                if (getEditTextPreference().callChangeListener(inputValue)) {
                    getEditTextPreference().setText(inputValue); // 设置用户输入的值
                }
                getDialog().dismiss();
            }
             else {
                 // The hint doubles as the error message, and the generic text is used only when
                 // there is no hint.
                 Toast.makeText(getContext(), TextUtils.isEmpty(hint) ?  "Invalid input format" : hint, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Splits on commas and requires every part to match key=value with both sides non-blank after
     * trimming. "a=1, b=2" passes. "a=b=c" passes, with key "a" and value "b=c". "a=" and "=1"
     * fail the pattern. "a= " matches but trims to an empty value and fails. Null or empty input
     * fails. Trailing empty parts are dropped by split, so "a=1," passes.
     */
    public static boolean isValidExtParams(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }

        String[] pairs = input.split(","); // 按逗号分割多个键值对
        Pattern keyValuePattern = Pattern.compile("([^=]+)=(.+)"); // 键值对的正则表达式: 一组匹配一个值

        for (String pair : pairs) {
            Matcher matcher = keyValuePattern.matcher(pair);
            if (!matcher.matches()) {
                return false; // 不匹配键值对格式
            }

            String key = matcher.group(1).trim();   // 提取键并去除空格
            String value = matcher.group(2).trim(); // 提取值并去除空格

            if (key.isEmpty() || value.isEmpty()) {
                return false; // 键或值为空
            }
        }
        return true;
    }

    /**
     * Type 0 accepts "1.5k", ".5" and "300", but rejects "5." and "-1". Type 1 needs an optional
     * minus and digits, then an inclusive range check: with "1,10", "10" passes and "11" fails.
     * Any parse failure returns false, including an overflowing number, a malformed range or a
     * range without a comma. Type 2 always passes, type 3 uses isValidExtParams, and unknown codes
     * fail.
     */
    private boolean isValidInput(String inputValue, int inputType, String rangeForNumber) {
        switch (inputType) {
            case 0:
                // 验证输入是否为数字 (包括纯数字、小数、百万（M）、千（K）)
                return inputValue.matches("\\d*\\.?\\d+[kKmM]?");

            case 1:
                // 验证输入是否为整数
                if (!inputValue.matches("-?\\d+")) {
                    return false; // 输入不是数字
                }

                // 验证输入范围
                if (TextUtils.isEmpty(rangeForNumber)) {
                    return true;
                }

                try {
                    int inputNumber = Integer.parseInt(inputValue); // 对被检测参数 inputValue: 提取数据
                    String[] parts = rangeForNumber.split(","); // 对输入参数 rangeForNumber: 通过","，验证、提取数字
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    return inputNumber >= min && inputNumber <= max;
                } catch (Exception e) {
                    Log.e(TAG, "Invalid input range format: " + rangeForNumber, e);
                    return false;
                }

            case 2:
                return true;

            case 3:
                return isValidExtParams(inputValue);
        }

        return false;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Removes the builder's stock buttons so only the layout's cancel and OK buttons act.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    private EditTextPreference getEditTextPreference() {
        // The cast assumes the dialog was opened by the custom EditTextPreference.
        return (EditTextPreference) getPreference();
    }
}
