/*
 * Stand-in for the host platform's AssignModEnum: how rules are assigned to a role.
 */
package kd.bos.permission.enums;

public enum AssignModEnum {
    /** adds to the role's existing assignments */
    ASSIGNMODE_INCREMENT
}
