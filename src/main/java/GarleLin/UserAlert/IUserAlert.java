/*
 * Two engine callbacks that pass text for the user, one as an alert and one as a status.
 */
package GarleLin.UserAlert;

/**
 * Texts from the engine for the user.
 */
public interface IUserAlert {
	public void IUserAlertAlert(String sAlertMessage);

	public void IUserAlertStatus(String sAlertMessage);
}
