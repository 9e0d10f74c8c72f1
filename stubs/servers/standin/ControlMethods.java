package standin;

import org.json.JSONArray;

/**
 * A plain stand-in for the robot's driving commands (the control screen, the notification buttons
 * and the widget): each one changes the robot's state as a robot would, so the next get_status
 * shows it, and is answered ["ok"].
 */
public class ControlMethods implements RobotStandIn.Methods {
    @Override
    public Object answer(RobotStandIn robot, String method, Object params) {
        switch (method) {
            case "app_start":
                robot.state = 5;
                robot.inCleaning = 1;
                break;
            case "app_pause":
                robot.state = 10;
                break;
            case "app_stop":
            case "app_rc_end":
                robot.state = 3;
                robot.inCleaning = 0;
                break;
            case "app_charge":
                robot.state = 6;
                robot.inCleaning = 0;
                break;
            case "app_spot":
                robot.state = 11;
                robot.inCleaning = 1;
                break;
            case "app_rc_start":
                robot.state = 7;
                break;
            case "set_custom_mode":
                robot.fanPower = ((JSONArray) params).optInt(0, robot.fanPower);
                break;
            case "find_me":
            case "app_rc_move":
                break;
            default:
                return null;
        }
        return new JSONArray().put("ok");
    }
}
