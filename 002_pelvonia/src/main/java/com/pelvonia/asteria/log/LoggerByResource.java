package com.pelvonia.asteria.log;

import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.log.Category;
import com.pelvonia.log.Priority;

import java.util.ResourceBundle;

/**
 * ログ出力クラスです。
 * 
 */
public class LoggerByResource implements ILogger {

    /** メッセージ種別ファイル */
    private MessageFormat _mf = null;

    /** カテゴリー */
    private Category _category = null;

    /**
     * ログ出力クラスのインスタンスを生成します。
     *
     * @param category カテゴリー名
     * @param prefix プリフィックス
     * @param resource リソースバンドル
     */
    public LoggerByResource(String category, String prefix, ResourceBundle resource) {
        // Builds a resource-backed message format from the prefix and bundle, then hands it to the
        // other constructor.
        this(category, new MessageFormatByResource(prefix, resource));
    }

    /**
     * ログ出力クラスのインスタンスを生成します。
     *
     * @param category カテゴリー名
     * @param mf メッセージ種別
     */
    public LoggerByResource(String category, MessageFormat mf) {
        // The category is resolved once here; every later call on this logger goes to it.
        _category = Category.getInstance(category);
        _mf = mf;
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msg ログ
     */
    public void info(String msg) {
        // String overloads do no level check of their own; filtering is left to the category.
        _category.info(msg);
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     */
    public void info(int msgid) {
        // The level is checked first so the lookup and formatting are skipped when info is off.
        if (isInfoEnabled()) {
            String msg = _mf.getFormatMessage(msgid);
            _category.info(msg);
        }
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     */
    public void info(int msgid, Object arg1) {
        if (isInfoEnabled()) {
            // A single Object[] argument is spread over the fixed-arity overloads. Length 0
            // formats with no arguments, length 1 uses its only element, and length 2 uses both.
            // Length 3 or more uses only the first three and drops the rest, so {"a","b","c","d"}
            // formats like info(msgid, "a", "b", "c").
            if (arg1 instanceof Object[]) {
                Object[] oo = (Object[]) arg1;
                switch (oo.length) {
                    case 0:
                        info(msgid);
                        return;
                    case 1:
                        // Falls through to the one-argument format below with the unwrapped
                        // element; that element is not unwrapped again here even if it is itself
                        // an array.
                        arg1 = oo[0];
                        break;
                    case 2:
                        info(msgid, oo[0], oo[1]);
                        return;
                    default:
                        info(msgid, oo[0], oo[1], oo[2]);
                        return;
                }
            }

            String msg = _mf.getFormatMessage(msgid, arg1);
            _category.info(msg);
        }
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ
     */
    public void info(int msgid, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2);
            _category.info(msg);
        }
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ(javadoc未作成)
     * @param arg3 メッセージ
     */
    public void info(int msgid, Object arg1, Object arg2, Object arg3) {
        if (isInfoEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2, arg3);
            _category.info(msg);
        }
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     * 
     * @param t 例外
     */
    public void info(Throwable t) {
        // The logged text is the throwable's own getMessage(), which can be null; the throwable is
        // passed along with it.
        _category.info(t.getMessage(), t);
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msg ログ
     * @param t 例外
     */
    public void info(String msg, Throwable t) {
        _category.info(msg, t);
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param t 例外
     */
    public void info(int msgid, Throwable t) {
        // The cast is required. Without it this call would resolve back to info(int, Throwable)
        // and recurse without end. The throwable becomes a format argument, so its toString fills
        // the first placeholder and it is not handed to the category as a throwable.
        info(msgid, (Object) t);
    }

    /**
     * 内部的な情報やwarn、error、fatalではない状態をログとして取得します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param t 例外
     */
    public void info(int msgid, Object arg1, Throwable t) {
        // The cast selects the three-argument Object overload rather than this method; the
        // throwable fills the second placeholder.
        info(msgid, arg1, (Object) t);
    }

    /**
     * ログレベル「warn」としてログを出力します。
     *
     * @param msg メッセージ
     */
    public void warn(String msg) {
        _category.warn(msg);
    }

    /**
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     */
    public void warn(int msgid) {
        // Same pattern as info: the level is checked before any formatting.
        if (isWarnEnabled()) {
            String msg = _mf.getFormatMessage(msgid);
            _category.warn(msg);
        }
    }

    /**
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     */
    public void warn(int msgid, Object arg1) {
        if (isWarnEnabled()) {
            // Same unwrapping rule as info(int, Object): 0, 1, 2 or the first 3 elements are used.
            if (arg1 instanceof Object[]) {
                Object[] oo = (Object[]) arg1;
                switch (oo.length) {
                    case 0:
                        warn(msgid);
                        return;
                    case 1:
                        arg1 = oo[0];
                        break;
                    case 2:
                        warn(msgid, oo[0], oo[1]);
                        return;
                    default:
                        warn(msgid, oo[0], oo[1], oo[2]);
                        return;
                }
            }

            String msg = _mf.getFormatMessage(msgid, arg1);
            _category.warn(msg);
        }
    }

    /**
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ
     */
    public void warn(int msgid, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2);
            _category.warn(msg);
        }
    }

    /**
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ(javadoc未作成)
     * @param arg3 メッセージ
     */
    public void warn(int msgid, Object arg1, Object arg2, Object arg3) {
        if (isWarnEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2, arg3);
            _category.warn(msg);
        }
    }

    /** 
     * ログレベル「warn」としてログを出力します。
     * 
     * @param t 例外
     */
    public void warn(Throwable t) {
        _category.warn(t.getMessage(), t);
    }

    /** 
     * ログレベル「warn」としてログを出力します。
     * 
     * @param msg メッセージ
     * @param t 例外
     */
    public void warn(String msg, Throwable t) {
        _category.warn(msg, t);
    }

    /** 
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param t 例外
     */
    public void warn(int msgid, Throwable t) {
        // The cast avoids recursion into warn(int, Throwable); the throwable is only a format
        // argument.
        warn(msgid, (Object) t);
    }

    /** 
     * ログレベル「warn」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param t 例外
     */
    public void warn(int msgid, Object arg1, Throwable t) {
        // The cast selects warn(int, Object, Object); the throwable fills the second placeholder.
        warn(msgid, arg1, (Object) t);
    }

    /**
     * ログレベル「error」としてログを出力します。
     *
     * @param msg メッセージ
     */
    public void error(String msg) {
        _category.error(msg);
    }

    /**
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     */
    public void error(int msgid) {
        if (isErrorEnabled()) {
            String msg = _mf.getFormatMessage(msgid);
            _category.error(msg);
        }
    }

    /**
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     */
    public void error(int msgid, Object arg1) {
        if (isErrorEnabled()) {
            // Same unwrapping rule as info(int, Object).
            if (arg1 instanceof Object[]) {
                Object[] oo = (Object[]) arg1;
                switch (oo.length) {
                    case 0:
                        error(msgid);
                        return;
                    case 1:
                        arg1 = oo[0];
                        break;
                    case 2:
                        error(msgid, oo[0], oo[1]);
                        return;
                    default:
                        error(msgid, oo[0], oo[1], oo[2]);
                        return;
                }
            }

            String msg = _mf.getFormatMessage(msgid, arg1);
            _category.error(msg);
        }
    }

    /**
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ
     */
    public void error(int msgid, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2);
            _category.error(msg);
        }
    }

    /**
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ(javadoc未作成)
     * @param arg3 メッセージ
     */
    public void error(int msgid, Object arg1, Object arg2, Object arg3) {
        if (isErrorEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2, arg3);
            _category.error(msg);
        }
    }

    /** 
     * ログレベル「error」としてログを出力します。
     * 
     * @param t 例外
     */
    public void error(Throwable t) {
        _category.error(t.getMessage(), t);
    }

    /** 
     * ログレベル「error」としてログを出力します。
     * 
     * @param msg メッセージ
     * @param t 例外
     */
    public void error(String msg, Throwable t) {
        _category.error(msg, t);
    }

    /** 
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param t 例外
     */
    public void error(int msgid, Throwable t) {
        // The cast avoids recursion into error(int, Throwable); the throwable is only a format
        // argument.
        error(msgid, (Object) t);
    }

    /** 
     * ログレベル「error」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param t 例外
     */
    public void error(int msgid, Object arg1, Throwable t) {
        // The cast selects error(int, Object, Object); the throwable fills the second placeholder.
        error(msgid, arg1, (Object) t);
    }

    /**
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msg メッセージ
     */
    public void fatal(String msg) {
        _category.fatal(msg);
    }

    /**
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     */
    public void fatal(int msgid) {
        if (isFatalEnabled()) {
            String msg = _mf.getFormatMessage(msgid);
            _category.fatal(msg);
        }
    }

    /**
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     */
    public void fatal(int msgid, Object arg1) {
        if (isFatalEnabled()) {
            // Same unwrapping rule as info(int, Object).
            if (arg1 instanceof Object[]) {
                Object[] oo = (Object[]) arg1;
                switch (oo.length) {
                    case 0:
                        fatal(msgid);
                        return;
                    case 1:
                        arg1 = oo[0];
                        break;
                    case 2:
                        fatal(msgid, oo[0], oo[1]);
                        return;
                    default:
                        fatal(msgid, oo[0], oo[1], oo[2]);
                        return;
                }
            }

            String msg = _mf.getFormatMessage(msgid, arg1);
            _category.fatal(msg);
        }
    }

    /**
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ
     */
    public void fatal(int msgid, Object arg1, Object arg2) {
        if (isFatalEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2);
            _category.fatal(msg);
        }
    }

    /**
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ(javadoc未作成)
     * @param arg3 メッセージ
     */
    public void fatal(int msgid, Object arg1, Object arg2, Object arg3) {
        if (isFatalEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2, arg3);
            _category.fatal(msg);
        }
    }

    /** 
     * ログレベル「fatal」としてログを出力します。
     * 
     * @param t 例外
     */
    public void fatal(Throwable t) {
        _category.fatal(t.getMessage(), t);
    }

    /** 
     * ログレベル「fatal」としてログを出力します。
     * 
     * @param msg メッセージ
     * @param t 例外
     */
    public void fatal(String msg, Throwable t) {
        _category.fatal(msg, t);
    }

    /** 
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param t 例外
     */
    public void fatal(int msgid, Throwable t) {
        // The cast avoids recursion into fatal(int, Throwable); the throwable is only a format
        // argument.
        fatal(msgid, (Object) t);
    }

    /** 
     * ログレベル「fatal」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param t 例外
     */
    public void fatal(int msgid, Object arg1, Throwable t) {
        // The cast selects fatal(int, Object, Object); the throwable fills the second placeholder.
        fatal(msgid, arg1, (Object) t);
    }

    /**
     * ログレベル「debug」としてログを出力します。
     *
     * @param msg メッセージ
     */
    public void debug(String msg) {
        _category.debug(msg);
    }

    /**
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     */
    public void debug(int msgid) {
        if (isDebugEnabled()) {
            String msg = _mf.getFormatMessage(msgid);
            _category.debug(msg);
        }
    }

    /**
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     */
    public void debug(int msgid, Object arg1) {
        if (isDebugEnabled()) {
            // Same unwrapping rule as info(int, Object).
            if (arg1 instanceof Object[]) {
                Object[] oo = (Object[]) arg1;
                switch (oo.length) {
                    case 0:
                        debug(msgid);
                        return;
                    case 1:
                        arg1 = oo[0];
                        break;
                    case 2:
                        debug(msgid, oo[0], oo[1]);
                        return;
                    default:
                        debug(msgid, oo[0], oo[1], oo[2]);
                        return;
                }
            }

            String msg = _mf.getFormatMessage(msgid, arg1);
            _category.debug(msg);
        }
    }

    /**
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ
     */
    public void debug(int msgid, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2);
            _category.debug(msg);
        }
    }

    /**
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param arg2 メッセージ(javadoc未作成)
     * @param arg3 メッセージ
     */
    public void debug(int msgid, Object arg1, Object arg2, Object arg3) {
        if (isDebugEnabled()) {
            String msg = _mf.getFormatMessage(msgid, arg1, arg2, arg3);
            _category.debug(msg);
        }
    }

    /** 
     * ログレベル「debug」としてログを出力します。
     * 
     * @param t 例外
     */
    public void debug(Throwable t) {
        _category.debug(t.getMessage(), t);
    }

    /** 
     * ログレベル「debug」としてログを出力します。
     * 
     * @param msg メッセージ
     * @param t 例外
     */
    public void debug(String msg, Throwable t) {
        _category.debug(msg, t);
    }

    /** 
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param t 例外
     */
    public void debug(int msgid, Throwable t) {
        // The cast avoids recursion into debug(int, Throwable); the throwable is only a format
        // argument.
        debug(msgid, (Object) t);
    }

    /** 
     * ログレベル「debug」としてログを出力します。
     *
     * @param msgid メッセージID(javadoc未作成)
     * @param arg1 メッセージ(javadoc未作成)
     * @param t 例外
     */
    public void debug(int msgid, Object arg1, Throwable t) {
        // The cast selects debug(int, Object, Object); the throwable fills the second placeholder.
        debug(msgid, arg1, (Object) t);
    }

    /**
     * ログレベル「info」が有効かどうかを取得します。
     *
     * @return ログレベルが有効かどうか
     */
    public boolean isInfoEnabled() {
        // Info and debug use the category's dedicated checks; warn, error and fatal ask
        // isEnabledFor with the matching Priority.
        return _category.isInfoEnabled();
    }

    /**
     * ログレベル「warn」が有効かどうかを取得します。
     *
     * @return ログレベルが有効かどうか
     */
    public boolean isWarnEnabled() {
        return _category.isEnabledFor(Priority.WARN);
    }

    /**
     * ログレベル「error」が有効かどうかを取得します。
     *
     * @return ログレベルが有効かどうか
     */
    public boolean isErrorEnabled() {
        return _category.isEnabledFor(Priority.ERROR);
    }

    /**
     * ログレベル「fatal」が有効かどうかを取得します。
     *
     * @return ログレベルが有効かどうか
     */
    public boolean isFatalEnabled() {
        return _category.isEnabledFor(Priority.FATAL);
    }

    /**
     * ログレベル「debug」が有効かどうかを取得します。
     *
     * @return ログレベルが有効かどうか
     */
    public boolean isDebugEnabled() {
        return _category.isDebugEnabled();
    }
}
