/*
 * Holds a country's name, Iso number and Prefix; instances sort by Name and print as Name.
 */
package solredor.Scydo;

public class Country implements Comparable<Country>{
	public String Name;
	public int Iso;
	public String Prefix;
	
	public Country(){
		
	}
	
	public Country(String name, int iso, String prefix){
		this.Name=name;
		this.Iso=iso;
		this.Prefix=prefix;
	}
	public String toString(){
		return Name;
	}
	
	@Override
	public int compareTo(Country arg0) {
		// Uses case-sensitive String ordering on Name.
		return Name.compareTo(arg0.Name);
	}	
}
