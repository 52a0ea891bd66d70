package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Scydo.Country;
import solredor.Scydo.PhoneValidation;

/** The stand-in's country table, read through the app's own PhoneValidation. */
@RunWith(RobolectricTestRunner.class)
public class CountryTest
{
	@Test
	public void netherlandsHasItsCodeNameAndPrefix()
	{
		int iIso = PhoneValidation.instance.GetIsoCode("nl");
		assertEquals(528, iIso);
		Country cFound = null;
		for (Country c : PhoneValidation.instance.GetCountryList())
		{
			if (c.Iso == iIso)
				cFound = c;
		}
		assertNotNull(cFound);
		assertEquals("Netherlands", cFound.Name);
		assertEquals("31", cFound.Prefix);
		assertTrue(PhoneValidation.instance.GetCountryList().size() > 200);
		assertEquals(0, PhoneValidation.instance.GetIsoCode("zz"));
	}
}
