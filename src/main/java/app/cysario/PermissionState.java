/*
 * USB permission progress; SerialConnection.connect moves Unknown to Requested.
 */
package app.cysario;

public enum PermissionState {
    Unknown,
    Requested,
    Granted,
    Denied;
}
