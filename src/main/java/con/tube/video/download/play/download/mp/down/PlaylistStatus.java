/*
 * Lists the states of a manager's last load, expand or save, from start through success, error or
 * cancel, plus UNKNOWN.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. Its name is kept in the manager's
 * preferences under "STATUS", so the constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
