package com.bookreader.reader.ui.general;

/**
 * The answers of an edit ({@link Selection}): a validator takes the text and tells a callback that
 * it is done or why not. Callers name them Validator/Callback or NicknameListener/NicknameCallback.
 */
public final class FileEntry {
    private FileEntry() {
    }

    public interface Callback {
        void onSuccess();

        /**
         * Each default hands on to the other, so an implementation overrides at least one of them.
         */
        default void onError(String reason) {
            onFailed(reason);
        }

        default void onFailed(String reason) {
            onError(reason);
        }
    }

    public interface NicknameCallback extends Callback {
    }

    public interface Validator {
        void validate(String text, Callback callback);
    }

    /**
     * Implementations write only onNicknameChanged. validate comes from the default below.
     */
    public interface NicknameListener extends Validator {
        void onNicknameChanged(String text, NicknameCallback callback);

        @Override
        default void validate(String text, final Callback callback) {
            // A NicknameCallback is passed through as is. Any other callback is wrapped so that
            // success and errors still reach it.
            onNicknameChanged(text, callback instanceof NicknameCallback ? (NicknameCallback) callback
                    : new NicknameCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(String reason) {
                            callback.onError(reason);
                        }
                    });
        }
    }
}
