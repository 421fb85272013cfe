package cn.cmgame.sdk.binder;

/**
 * What a NodeType keeps for one attribute or child tag of its record.
 */
public interface Binder {
}
