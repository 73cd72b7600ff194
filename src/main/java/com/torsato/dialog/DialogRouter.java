/*
 * Keeps a stack of BaseDialogs for each Activity. show builds the dialog through its public
 * (Activity) constructor, binds the args, hides the current top, and pushes and shows the new
 * dialog. dismissCurrent followed by showPrevious performs one back step, and dismissAll empties
 * the stack. BaseDialog's dismiss listener calls remove, so a dialog closed any other way also
 * leaves its stack.
 */
package com.torsato.dialog;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 按 Activity 管理对话框栈：打开新对话框时隐藏下面的一个，返回时重新显示它。
 */
public class DialogRouter {

    /**
     * Stacks are keyed by Activity in a WeakHashMap, which is not synchronized, and nothing here
     * locks it.
     */
    private static final Map<Activity, LinkedList<BaseDialog>> stacks = new WeakHashMap<>();

    public static class Args {
        /**
         * These values are handed to the dialog as its params map.
         */
        final Map<String, Object> values = new HashMap<>();

        public Args put(String key, Object value) {
            values.put(key, value);
            return this;
        }
    }

    public static Args newArgs() {
        return new Args();
    }

    public static Args params() {
        return newArgs();
    }

    public static void show(Activity activity, Class<? extends BaseDialog> dialogClass, Args args) {
        BaseDialog dialog;
        try {
            // The dialog class needs a public constructor taking exactly one Activity. Any
            // reflection failure is rethrown as IllegalArgumentException naming the class.
            dialog = dialogClass.getConstructor(Activity.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(dialogClass.getName(), e);
        }
        // Null args bind an empty map.
        dialog.bindParams(args == null ? new HashMap<String, Object>() : args.values);
        LinkedList<BaseDialog> stack = stackOf(activity);
        if (!stack.isEmpty()) {
            // The previous top is hidden rather than dismissed, so it stays on the stack and
            // showPrevious can show it again.
            stack.getLast().hide();
        }
        stack.add(dialog);
        dialog.show();
    }

    public static void dismissCurrent(Activity activity) {
        LinkedList<BaseDialog> stack = stackOf(activity);
        if (!stack.isEmpty()) {
            // The dialog is popped before it is dismissed, so the dismiss listener's remove has
            // nothing left to do.
            stack.removeLast().dismiss();
        }
    }

    public static void showPrevious(Activity activity) {
        LinkedList<BaseDialog> stack = stackOf(activity);
        // On an empty stack nothing is shown.
        if (!stack.isEmpty()) {
            stack.getLast().show();
        }
    }

    public static void dismissAll(Activity activity) {
        LinkedList<BaseDialog> stack = stackOf(activity);
        // Pops from the top down, dismissing each dialog in turn.
        while (!stack.isEmpty()) {
            stack.removeLast().dismiss();
        }
    }

    static void remove(Activity activity, BaseDialog dialog) {
        stackOf(activity).remove(dialog);
    }

    /**
     * Creates and stores an empty stack the first time an Activity is seen.
     */
    private static LinkedList<BaseDialog> stackOf(Activity activity) {
        LinkedList<BaseDialog> stack = stacks.get(activity);
        if (stack == null) {
            stack = new LinkedList<>();
            stacks.put(activity, stack);
        }
        return stack;
    }
}
