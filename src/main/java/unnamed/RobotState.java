package unnamed;

/**
 * The robot's state as the map draws it.
 */
public enum RobotState {
    Unknown,
    Sleeping,
    Waiting,
    Running,
    Charging,
    Charged,
    Controlling,
    Locating,
    Preparing,
    Spotting,
    Warning,
    Goto,
    ZonedClean,
    RoomClean
}
