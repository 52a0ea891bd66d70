// Stands in for the native VoIP engine and its provider's servers under Robolectric: the engine's
// GarleLin.Localization.Localization, over the country table of ShadowCountryList.
package standin;

import GarleLin.Localization.Localization;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Localization.class)
public class ShadowLocalization
{
	/** The numeric ISO-3166 code of a listed country ("nl" or "NL" gives 528); 0 when unknown. */
	@Implementation
	protected int TwoCharCodeToIso(String sTwoLetterCode)
	{
		return ShadowCountryList.codeOf(sTwoLetterCode);
	}
}
