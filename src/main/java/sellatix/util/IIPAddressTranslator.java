package sellatix.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Maps virtual addresses to actual, secure and public addresses and node ids; the lookups and
 * updates that build an InetAddress declare UnknownHostException.
 */
public interface IIPAddressTranslator
{
	/**
	 * Interface fields are implicitly public static final, so these compile-time constants get
	 * inlined into callers; changing a value means recompiling every class that uses them.
	 */
	public static final int DEFAULT_NODE_ID = 0;
	/**
	 * Kept distinct from DEFAULT_NODE_ID so that an unset node can be told apart from the default
	 * node.
	 */
	public static final int UNDEFINED_NODE_ID = -1;

	/** see if we are inline */
	public boolean isEnabled();
	
	/** find if it is a virtual address */
	public boolean isVirtual(InetAddress address);

	/** convert hostName and nodeId into inetAddress
	 */
	public InetAddress getVirtualAddress(String hostName, int nodeId)
		throws UnknownHostException;
		
	/** convert InetAddress and nodeId into inetAddress
	 */
	public InetAddress getVirtualAddress(InetAddress address, int nodeId)
		throws UnknownHostException;

	/** convert ipString to actual
	*/
	public String translateIPsVirtualToActual(String ipStr);
	
	/** get secure address given virtual InetAddress */
	public InetAddress getSecureAddress(InetAddress virtual);
	
	/** get secure address given virtual address String
	*/
	public String getSecureAddressDisplay(String virtual);

	/** get secure InetAddress String
	*/
	public InetAddress getSecureAddress(String address);
	
	/** get public address given virtual InetAddress 
	*/
	public InetAddress getPublicAddress(InetAddress virtual);
	
	/** get public address given virtual address String
	*/
	public String getPublicAddressDisplay(String virtual);

	/** get public InetAddress given address String
	*/
	public InetAddress getPublicAddress(String address);

	/** get actual address given virtual InetAddress */
	public InetAddress getActualAddress(InetAddress virtual);
	
	/** get actual address given virtual address String */
	public InetAddress getActualAddress(String virtual);
	
	/** get actual String given virtual String */
	public String getActualAddressDisplay(String virtual);
	
	public int getActualNodeId(InetAddress address);
	
	/**
	 * Unlike the findVirtualAddress and update methods, this declares no UnknownHostException, so
	 * an unresolvable string cannot surface as a checked exception here.
	 */
	public int getActualNodeId(String addressStr);

	/** find virtual address given actual address */
	public InetAddress findVirtualAddress(InetAddress actual)
		throws UnknownHostException;
	
	/** find virtual address given actual address String and nodeId
	*/
	public InetAddress findVirtualAddress(String address, int nodeId)
		throws UnknownHostException;
		
	/** find virtual address given actual address and nodeId
	*/
	public InetAddress findVirtualAddress(InetAddress address, int nodeId)
		throws UnknownHostException;
	
	/** find virtual address given nodeId */
	public InetAddress findVirtualAddress(int nodeId)
		throws UnknownHostException;

	/** update secure address given virtual and secure address strings 
	*/
	public boolean updateSecureIpAddress(String virtual, String secure)
		throws UnknownHostException;
	
	/** update public address given virtual and public address strings 
	*/
	public boolean updatePublicIpAddress(String virtual, String publicAddress)
		throws UnknownHostException;
	
	/** change node id
	*/
	public void updateNodeId(String virtual, int nodeId)
		throws UnknownHostException;
	
	/** change node id
	*/
	public void updateNodeId(InetAddress virtual, int nodeId)
		throws UnknownHostException;

	/** update actual address given virtual address and actual address strings
	*/
	public boolean updateActualAddress(String virtual, String actual)
		throws UnknownHostException;
	
	/** returns whether the object is in the map */
	public boolean isVirtualMapped(String virtual);

	/** remove the entry for the given virtual address
	*/
	public void removeVirtual(final String virtualAddress);
	
	/** dump to debug window 
	*/
	public void dumpAddressTranslations(KDebug kd);
}
