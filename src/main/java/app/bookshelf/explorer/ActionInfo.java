package app.bookshelf.explorer;

import app.bookshelf.explorer.BookActionType.ActionState;

/**
 * ActionInfo 是用于存储活动信息的类，它包含以下成员变量：
 *
 * progress: 浮点数类型的变量，用于存储活动的进度，默认值为 NaN（表示未定义）。
 * message: 字符串类型的变量，用于存储活动的消息描述，默认值为空字符串。
 * state: BookActionType.ActionState 枚举类型的变量，用于存储活动的状态，默认值为 READ。
 */
public class ActionInfo {
    public float progress = Float.NaN;
    public String message = "";
    public ActionState state;

    public ActionInfo() {
        state = ActionState.READ;
    }
}
