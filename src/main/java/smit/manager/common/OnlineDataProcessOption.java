package smit.manager.common;

public enum OnlineDataProcessOption {
    APPROVE
}
