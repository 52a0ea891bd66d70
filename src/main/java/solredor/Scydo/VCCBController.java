/*
 * Declares an empty public class with no fields or methods.
 */
package solredor.Scydo;

public class VCCBController {
}
