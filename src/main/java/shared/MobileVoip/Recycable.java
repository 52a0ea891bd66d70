/*
 * Lets pooled objects be reset in place instead of being built anew.
 */
package shared.MobileVoip;

/**
 * An object Recycler can hand out again; Recycle re-initialises it with the arguments of
 * Recycler.Get. Implementers need a public no-argument constructor.
 */
public interface Recycable
{
	void Recycle(Object... args);
}
