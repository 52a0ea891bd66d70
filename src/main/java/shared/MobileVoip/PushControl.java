/*
 * Names the wake-up interface IWakeUp for push use without adding any methods.
 */
package shared.MobileVoip;

import GarleLin.WakeUp.IWakeUp;

public interface PushControl extends IWakeUp
{
}
