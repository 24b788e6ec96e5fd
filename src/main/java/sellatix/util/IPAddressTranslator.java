package sellatix.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives each node, identified by its address and node id, a virtual IPv4 address taken from a
 * configured range, so nodes sharing an address stay distinct. When duplicate IP support is
 * disabled, a node's virtual address is its actual address. actualMap and virtualMap must stay
 * exact inverses of each other.
 */
public class IPAddressTranslator implements IIPAddressTranslator {

   /**
    * The settings below are read once, at class load, so later preference changes have no effect.
    */
   protected static final Preferences prefs = Preferences.instance();
   /**
    *  A fully qualified className is expected, and will be loaded and
    *  created by reflection. If null is specified (default behavior) then the
    *  implementation provided by this class will be used.
    */
   private static final String className =
      prefs.getProperty( "ctc", "addressTranslatorClass", null );

   /**
    *  Enable/disable duplicate IP support.
    */
   protected static final boolean enabled =
      prefs.getBoolean("ctc", "dupip.enable", false);

   /**
    *  default start virtual ip address.
    */
   protected static final String DEFAULT_START_VIRTUAL_ADDR = "240.0.0.0";

   /**
    *  start virtual ip address string representation.
    */
   protected static final String startVirtual =
      prefs.getProperty( "ctc", "dupip.startvirtual",
                     DEFAULT_START_VIRTUAL_ADDR );

   /**
    *  end virtual ip address string representation.
    */
   static final String DEFAULT_END_VIRTUAL_ADDR = "255.255.255.254";
   protected static final String  endVirtual =
      prefs.getProperty("ctc", "dupip.endvirtual", DEFAULT_END_VIRTUAL_ADDR);

   /**
    *  start virtual ip address.
    */
   static InetAddress startAddr = null;

   private static KDebug db = new IPAddressTranslatorDebug();

   private static IIPAddressTranslator _instance = null;

   private static final String
      /**
       *  Top level path for properties below.
       */
      TRANSLATOR_PATH = "ctc",
      /**
       *  Key for the translator class name.
       */
      TRANSLATOR_KEY = "addressTranslatorClass",
      /**
       *  Prefix of the duplicate IP properties.
       */
      DUP_IP = "dupip",
      /**
       *  Enable/disable duplicate IP support.
       */
      ENABLE_KEY = DUP_IP + ".enable",
      /**
       *  Start virtual ip address.
       */
      START_VIRTUAL_KEY = DUP_IP + ".startvirtual",
      /**
       *  End virtual ip address.
       */
      END_VIRTUAL_KEY = DUP_IP + ".endvirtual";

   /**
    * Built at construction from the start address current at that moment.
    */
   private BigSerial serial = new BigSerial();
   private HashMap<ActualAddress, InetAddress> actualMap =
        new HashMap<ActualAddress, InetAddress>();
   private HashMap<InetAddress, ActualAddress> virtualMap =
        new HashMap<InetAddress, ActualAddress>();

   private static class IPAddressTranslatorDebug extends KDebug {
      public IPAddressTranslatorDebug() {
         super("IPAddressTranslator");
      }

      /**
       * Prints the range only for the default implementation. getNext reads the counter without
       * advancing it.
       */
      public final void dumpDiag() throws Exception {
         println("dup ip enabled: " + enabled);
         boolean isDefaultImpl = _instance instanceof IPAddressTranslator;
         if ( isDefaultImpl ) {
            IPAddressTranslator translator =
                  (IPAddressTranslator)_instance;
            println("start virtual address: " +
                    translator.getStartAddr().getHostAddress());
            println("end virtual address: " +
                    translator.getEndAddr().getHostAddress());
            println("next virtual address to be returned: " +
                    translator.getNext().getHostAddress());
         }
         dumpAddressMap();
      }

      public final void dumpAddressMap() {
         _instance.dumpAddressTranslations( this );
      }
   }

   public boolean isEnabled() {
      return enabled;
   }

   public byte[] getStart() {
      return serial.getStart();
   }   
   public byte[] getEnd() {
      return serial.getEnd();
   }   
   public InetAddress getStartAddr() {
      return serial.getStartAddr();
   }   
   public InetAddress getEndAddr() {
      return serial.getEndAddr();
   }   
   /**
    * The address the next new mapping will get; the counter does not move.
    */
   public InetAddress getNext() {
      return serial.toInet4Address();
   }

   protected final void setEnd( InetAddress addr ) {
      serial.setEnd(addr);
   }

   /**
    *  Singleton accessor.
    *
    *  Throws OutOfVirtualAddressesException if the end virtual address is
    *  below the start virtual address.
    */
    public static synchronized IIPAddressTranslator instance() {
       if ( _instance == null ) {
         try {
            startAddr = InetAddress.getByName( startVirtual );
         }
         catch( UnknownHostException e ) {
            db.println("Invalid start virtual address: " + startVirtual);
            db.println("Falling back to default start virtual addr.");
            KDebug.printStackTrace(e);
            try {
               startAddr = InetAddress.getByName(DEFAULT_START_VIRTUAL_ADDR);
            }
            catch( UnknownHostException uh ) {
            }
         }
         try {
            if ( className != null ) {
               Class cl = Class.forName(className);
               Object newObj = cl.newInstance();
               if ( newObj instanceof IIPAddressTranslator ) {
                  _instance = (IIPAddressTranslator)newObj;
               }
            }
         }
         catch ( ClassNotFoundException e ) {
            db.println("ClassNotFoundException loading "+ className);
            db.println("Falling back to default implementation.");
            KDebug.printStackTrace(e);
            _instance = null;
         }
         catch ( InstantiationException e ) {
            db.println("InstantiationException creating "+ className);
            db.println("Falling back to default implementation.");
            KDebug.printStackTrace(e);
            _instance = null;
         }
         catch ( IllegalAccessException e ) {
            db.println("IllegalAccessException creating "+ className);
            db.println("Falling back to default implementation.");
            KDebug.printStackTrace(e);
            _instance = null;
         }
         if ( _instance == null ) {
            _instance = new IPAddressTranslator();
         }
         boolean isDefaultImpl = _instance instanceof IPAddressTranslator;
         if ( isDefaultImpl ) {
            InetAddress endAddr = null;
            try {
               endAddr = InetAddress.getByName( endVirtual );
               IPAddressTranslator vm = (IPAddressTranslator)_instance;
               vm.setEnd( endAddr );
            }
            catch( UnknownHostException e ) {
               db.println("Invalid end virtual address: " + endVirtual);
               db.println("Falling back to default end virtual addr.");
               KDebug.printStackTrace(e);
            }
         }
       }
       return _instance;
    }

    /** Private constructor.
     * Use instance() to construct and access the single instance of this
     *               class.
     */
    private IPAddressTranslator() {
    }

   /**
    *  Checks whether an address lies within the virtual address range.
    *  The range is held in a BigSerial, so it can be in any part of the
    *  address space.
    *
    *  @param addr - InetAddress to check
    *  @return true if addr is in the specified virtual range, false otherwise;
    *          if duplicate IP support is disabled, returns true
    */
    public boolean isVirtual(InetAddress addr) {
       if ( !enabled ) {
         return true;
       }
       byte[] s = getStart();
       byte[] e = getEnd();
       byte[] v = addr.getAddress();
       return BigSerial.compareTo(v,s) >= 0 && BigSerial.compareTo(v,e) <= 0;
    }

    /**
     *  String variant of isVirtual(InetAddress); false if the address
     *  cannot be resolved.
     */
    public boolean isVirtual(String addrStr) {
      InetAddress addr = null;
      try {
         addr = InetAddress.getByName(addrStr);
      }
      catch ( UnknownHostException e ) {
         return false;
      }
      return isVirtual(addr);
    }

   /**
    * Get the virtual address for an actual address, assigning the next
    * available one if none is mapped yet. The actual address can be obtained
    * from the virtualMap by means of the getActualAddress(InetAddress) method.
    *
    * @param   actualAddress - actual ip address of CTC node.
    * @param   nodeId - node id of CTC node.
    * @return  the virtual address.
    */
    public InetAddress getVirtualAddress(String actualAddress,
                                         int nodeId)
       throws UnknownHostException {
      return getVirtualAddress( InetAddress.getByName(actualAddress), nodeId );
    }

    /**
     *  Given an actual (node) address, return the virtual address that 
     *  maps to it. If the address is already a mapped virtual address it is
     *  returned as is. If duplicate IP support is disabled, the virtual
     *  address that maps to the actual address is itself.
     * @param  actualAddress
     * @param  nodeId
     * @return the virtual address
     */    
    public synchronized InetAddress getVirtualAddress(InetAddress actualAddress, 
                                         int nodeId)
       throws UnknownHostException {

       // An address that is already a mapped virtual address comes back unchanged, so passing a
       // virtual address never creates a second mapping.
       if ( virtualMap.keySet().contains( actualAddress ) ) {
         return actualAddress;
       }
       // An UnknownHostException for a duplicate node id or an ambiguous address propagates from
       // here, before any mapping is made.
       InetAddress addr = findVirtualAddress( actualAddress, nodeId );
       ActualAddress aa = new ActualAddress( actualAddress, nodeId ); 

       synchronized( this ) {

         if( addr == null ) {

            if (enabled) {
               addr = serial.toInet4Address();
               serial.increment(actualAddress);
            }
            else {
               // The identity mapping keeps virtual and actual lookups working when the feature is
               // off.
               addr = actualAddress;
            }
   
            actualMap.put(aa, addr);
            virtualMap.put(addr, aa);
            if( db.on() ) {
               db.println("getVirtualAddress: Added mapping for " +
                           aa.getIpNodeIdString() + " => " +
                           addr.getHostAddress() );
               // At the finest level, the stack of the caller that created the mapping is printed
               // as well.
               if( db.isFinestEnabled() ) {
                  KDebug.printStackTrace(new Throwable().fillInStackTrace());
               }
            }
         }
      }
      return addr;
    }

   /**
    *  Given an ascii msg, search for all occurrence of strings that fit the
    *   'ip-address' pattern, look them up in the virtual to actual map,
    *  and replace them with the actual, if found.
    *
    *  @param msg String message to be translated.
    *  @return The translated string message.
    */
    public String translateIPsVirtualToActual( String msg ) {

      String tmpMsg = msg;
      ArrayList<String> ipAddrStrings = new ArrayList();

      // Matches dotted groups of one to three digits. Matches that do not resolve are skipped
      // below.
      String ipPattern = "\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?\\.\\d\\d?\\d?";
      Pattern pattern = Pattern.compile( ipPattern );
      Matcher matcher = pattern.matcher(tmpMsg);

      while( matcher.find() ) {
         String vipToTranslate = matcher.group();
         ipAddrStrings.add(vipToTranslate);
      }

      for( String s : ipAddrStrings ) {
         InetAddress addr = null;
         try {
            addr = InetAddress.getByName(s);
         }
         catch( UnknownHostException e ) {
            continue;
         }
         InetAddress actualAddr = getActualAddress(addr);
         if( actualAddr != null ) {
            pattern = Pattern.compile(Pattern.quote(s) + "(?!\\d)");
            matcher.usePattern(pattern);
            tmpMsg = matcher.replaceFirst(actualAddr.getHostAddress());
            // The matcher is reset so that the next search runs on the text already translated.
            matcher.reset(tmpMsg);
         }
         db.fine("translateIPsVirtualToActual: msg " + tmpMsg );
      }

      return tmpMsg;
    }


   /**
    * Try to get an (actual) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address
    * @return  the actual address, or null.
    */
    public InetAddress getActualAddress(InetAddress addr) {
       // Returns null for an unmapped address. When the feature is disabled, a mapped address
       // gives itself back.
       ActualAddress aa = virtualMap.get(addr);
       if (aa == null) {
          return null;
       }
       return aa.getActualAddress();
    }

   /**
    * Try to get an (actual) address for a virtual address. Return that
    * same address if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  actual address of the node or the same address that was
    *          passed in if no actual address can be found for the virtual
    *          address.
    */
    public String getActualAddressDisplay(String addr) {
       InetAddress actualAddr = getActualAddress(addr);
       return (actualAddr == null ? addr : actualAddr.getHostAddress());
    }

   /**
    * Try to get an (actual) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  the actual address, or null.
    */
    public InetAddress getActualAddress(String addr) {
       try {
          InetAddress ia = InetAddress.getByName(addr);
          return getActualAddress(ia);
       }
       catch (UnknownHostException e) {
         return null;
       }
    }

   /**
    * Try to get an (secure) address for a virtual address. Return that
    * same address if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  secure address of the node, or the input if none is mapped.
    */
    public String getSecureAddressDisplay(String addr) {
       // Returns the input text unchanged when it does not resolve or is not mapped.
       InetAddress secureAddr = getSecureAddress(addr);
       return (secureAddr == null ? addr : secureAddr.getHostAddress());
    }

   /**
    * Try to get an (secure) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address
    * @return  the secure address, or null.
    */
    public InetAddress getSecureAddress(InetAddress addr) {
       ActualAddress aa = virtualMap.get(addr);
       if (aa == null) {
          return null;
       }
       return aa.getSecureAddress();
    }

   /**
    * Try to get an (secure) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  the secure address, or null.
    */
    public InetAddress getSecureAddress(String addr) {
       try {
          InetAddress ia = InetAddress.getByName(addr);
          return getSecureAddress(ia);
       }
       catch (UnknownHostException e) {
         return null;
       }
    }

   /**
    * Try to get an (public) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address
    * @return  the public address, or null.
    */
    public InetAddress getPublicAddress(InetAddress addr) {
       ActualAddress aa = virtualMap.get(addr);
       if (aa == null) {
          return null;
       }
       return aa.getPublicAddress();
    }

   /**
    * Try to get an (public) address for a virtual address. Return that
    * same address if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  public address of the node, or the input if none is mapped.
    */
    public String getPublicAddressDisplay(String addr) {
       InetAddress publicAddr = getPublicAddress(addr);
       return (publicAddr == null ? addr : publicAddr.getHostAddress());
    }

   /**
    * Try to get an (public) address for a virtual address. Return null
    * if one cannot be found.
    *
    * @param   addr - virtual address string.
    * @return  the public address, or null.
    */
    public InetAddress getPublicAddress(String addr) {
       try {
          InetAddress ia = InetAddress.getByName(addr);
          return getPublicAddress(ia);
       }
       catch (UnknownHostException e) {
         return null;
       }
    }

   /**
    * Given address of a node in the form of an InetAddress, find the Domain
    * Node ID of that node.
    *
    * @param address - InetAddress address of the node to be queried.
    * @return  Domain Node ID of the input node, if found, -1 otherwise.
    */
    public int getActualNodeId(InetAddress address) {
       ActualAddress aa = virtualMap.get(address);
       if (aa == null) {
         if( db.on() ) {
            db.println("getActualNodeId: No mapping for " +
                        address.getHostAddress());
         }
         return UNDEFINED_NODE_ID;
       }
       return aa.getNodeId().intValue();
    }

   /**
    * Given address of a node in the form of a String, find the Domain
    * Node ID of that node.
    *
    * @param address - String address of the node to be queried.
    * @return  Domain Node ID of the input node, if found, -1 otherwise.
    */
    public int getActualNodeId(String address) {
       try {
          InetAddress ia = InetAddress.getByName(address);
          return getActualNodeId(ia);
       }
       catch (UnknownHostException e) {
       }
       return UNDEFINED_NODE_ID;
    }
    
    /**
     *  Given an actual or public address, find the virtual address mapped
     *  to it. Throw an UnknownHostException if:
     *   - duplicate IP support is enabled and the address is in the
     *     virtual range.
     *   - more than one mapping exists for the address.
     * @param addr
     * @return InetAddress found, or null
     * @throws UnknownHostException
     */
    public synchronized InetAddress findVirtualAddress(InetAddress addr) 
            throws UnknownHostException {
        // Only the actual and public addresses are compared, never the secure one, by scanning
        // every entry. With the feature enabled, an address from the virtual range cannot be an
        // actual address.
        if ( enabled && isVirtual(addr) ) {
            throw new UnknownHostException("actual addr " + addr +
                     " is in the virtual range");
        }
        InetAddress ia = null;
        Iterator iterator = actualMap.entrySet().iterator();
        while (iterator.hasNext()) {
           Map.Entry entry = (Map.Entry) iterator.next();
           ActualAddress aa =  (ActualAddress) entry.getKey();
           // Check for the Actual and Public IP address match
           if ( aa.getPublicAddress().equals(addr) ||
              aa.getActualAddress().equals(addr) ) {
              // The first match is kept; a second match for the same address throws.
              if ( ia == null ) {
                 ia = (InetAddress) entry.getValue();
              }
              else {
                 throw new UnknownHostException("unable to translate " +
                        "actual address " + addr.getHostAddress() +
                        " to a virtual " + "address because more " +
                        "than one mapping exists");
              }
           }
        }
       return ia;
    }

   /**
    * Given a node ID and an address of a node in the form of a string 
    * containing the actual IP address, find the virtual IP address of 
    * that node. If the address is null, the lookup is by node ID only.
    *
    * @param address - String address of the node to be queried.
    * @param nodeId - Domain Node ID of the node.
    * @return  Virtual address of the input node, or null if none is found.
    * @throws  UnknownHostException if the address cannot be resolved or
    *          the lookup is ambiguous.
    */
    public InetAddress findVirtualAddress(String address, 
                                          int nodeId) 
              throws UnknownHostException {
       // A null address means lookup by node id alone.
       if( address == null ) {
         return findVirtualAddress( nodeId );
       }
       else {
         return findVirtualAddress( InetAddress.getByName(address), nodeId );
       }
    }

    /**
     * Given a node ID and an address of a node in the form of an InetAddress, 
     * find the virtual IP address corresponding to that node. The lookup is
     * first done by node ID. If the node ID is 0 or -1 and maps to a virtual
     * address whose actual and public addresses differ, null is returned. If the node ID
     * lookup is ambiguous, an UnknownHostException is thrown unless the node
     * ID is 0 or -1, in which case the lookup is retried by address. If
     * nothing was found, an entry for the address with node ID 0 or -1 is
     * looked up and, if present, updated to the input node ID.
     *
     * @param actualAddress - InetAddress address of the node to be queried.
     * @param id - Domain Node ID of the node.
     * @return  Virtual address of the input node, or null if none is found.
     * @throws  UnknownHostException if the node ID is a duplicate or the
     *          address lookup is ambiguous.
    */
    public InetAddress findVirtualAddress(InetAddress actualAddress, int id)
           throws UnknownHostException {
       // A known node id normally decides the answer regardless of the address. For
       // DEFAULT_NODE_ID or UNDEFINED_NODE_ID, a different address returns null, so
       // getVirtualAddress gives that address its own mapping.
       InetAddress vip = null;
       try {
          vip = findVirtualAddress(id);
          // Don't create a mapping if the node id already exists, but got a new
          // ip address with nodeId 0
          if ( vip != null && !actualAddress.equals(getPublicAddress(vip)) &&
                !actualAddress.equals(getActualAddress(vip)) &&
                (id == DEFAULT_NODE_ID || id == UNDEFINED_NODE_ID) ) {
             return null;
          }
       }
       catch (UnknownHostException e) {
          // DEFAULT_NODE_ID and UNDEFINED_NODE_ID may be shared by several nodes, so an ambiguous
          // lookup for them is retried by address. Any other id that maps more than once is an
          // error.
          if ( id == DEFAULT_NODE_ID || id == UNDEFINED_NODE_ID ) {
             if( db.on() ) {
                db.println("findVirtualAddress: caught " + e.getMessage() +
                           " exception.  Retrying query for virtual ip with " +
                           actualAddress.getHostAddress());
             }
             vip = findVirtualAddress(actualAddress);
          }
          else {
              throw new UnknownHostException("node id " +
                 Integer.toHexString(id) + " is a duplicate");
          }
       }
       synchronized( this ) {
          try {
             if (vip != null) {
                return vip;
             }
             else {
                // Look for the node in the 0 and -1 entry case, if found then update
                // the entry with the new node id.
                ActualAddress aaZero = new ActualAddress(actualAddress, DEFAULT_NODE_ID);
                ActualAddress aaMinusOne = new ActualAddress(actualAddress, UNDEFINED_NODE_ID);
                vip = actualMap.get(aaZero);
                if (vip != null) {
                   // Gives the matching entry the real node id. If that id already belongs to
                   // another mapping, the exception is caught below and logged, and vip is still
                   // returned.
                   updateNodeId(vip, id);
                   return vip;
                }
                vip = actualMap.get(aaMinusOne);
                if (vip != null) {
                   updateNodeId(vip, id);
                }
             }
          }
          catch (UnknownHostException e) {
             db.println("findVirtualAddress: caught UnknownHostException " +
                                                e.getMessage());
             KDebug.printStackTrace(e);
          }
       }
       return vip;
    }

    /**
     *  Return the inet address associated with the input node id.
     *  <P>
     *  @param  nodeId - Node identifier
     *  @return the inet address associated with the input node id.
     *  @exception UnknownHostException if more than one mapping exists.
     */
    public synchronized InetAddress findVirtualAddress(int nodeId)
           throws UnknownHostException {
       // Linear scan over all mappings; a node id mapped twice throws.
       InetAddress found = null;
       Integer node = new Integer(nodeId);
       Iterator iterator = actualMap.entrySet().iterator();
       while (iterator.hasNext()) {
         Map.Entry entry = (Map.Entry) iterator.next();
         ActualAddress aa =  (ActualAddress) entry.getKey();
         if ( aa.getNodeId().equals(node) ) {
            if ( found == null ) {
               found = (InetAddress) entry.getValue();
            }
            else {
               throw new UnknownHostException("unable to translate " +
                        "nodeId " + Integer.toHexString(nodeId) +
                        " to a virtual " + "address because more " +
                        "than one mapping exists");
            }
         }
       }
       return found;
    }

   /**
    * Update the secure IP address.
    * Update the virtual and actual Address maps.
    *
    * @param virtualAddress - Virtual address of the node to be queried.
    * @param newSecureAddress - The new secure address of the node.
    * @return  true if the address was changed, otherwise false.
    * @throws  UnknownHostException              
    */
    public boolean updateSecureIpAddress(String virtualAddress,
                                         String newSecureAddress) 
              throws UnknownHostException {
       InetAddress ia = InetAddress.getByName(virtualAddress);
       if ( ia == null || virtualMap.get(ia) == null ) {
         String address =  (ia == null) ? "unknown" : ia.getHostAddress();
         throw new UnknownHostException("updateSecureIpAddress: host " +
                                         address + " not found");
       }
       ActualAddress aa = virtualMap.get(ia);
       InetAddress newSecureAddr = InetAddress.getByName( newSecureAddress );
       // An unchanged secure address returns false and leaves the maps untouched.
       if ( newSecureAddr.equals(aa.getSecureAddress()) ) {
         return false;
       }
       if( db.on() ) {
          db.println("updateSecureIpAddress: BEFORE - " +
                     aa.toStringWithVirtual() + 
                     "attempting to change to" + newSecureAddr );
       }
       InetAddress oldActual = aa.getActualAddress();
       InetAddress oldPublic = aa.getPublicAddress();
       InetAddress oldSecure = aa.getSecureAddress();
       // Set the actual Address to the secure address if they were the same,
       // and the update has sent the secure trap address, 
       // otherwise leave it as is.
       InetAddress newActual =
              ( !oldSecure.equals(oldPublic) &&
                 oldSecure.equals(oldActual) ) ?
                 newSecureAddr : oldActual;
       ActualAddress newAa =
                 new ActualAddress( newActual, 
                                    newSecureAddr,
                                    oldPublic,
                                    aa.getNodeId().intValue() );
       // ActualAddress is immutable and its hash covers every field, so the entry must be removed
       // and re-added, not changed in place.
       updateMapsWithNewActualAddress(aa, ia, newAa);
       if( db.on() ) {
          db.println("updateSecureIpAddress: AFTER - " +
                     newAa.toStringWithVirtual() );
       }
       return true;
    }

    /**
     * Update the Public IP address.
     * Update the virtual and actual Address maps.
     *
     * @param virtualAddress - Virtual address of the node to be queried.
     * @param newPublicAddress - The new Public address of the node.
     * @return  true if the address was changed, otherwise false.
     * @throws  UnknownHostException
     */
    public boolean updatePublicIpAddress(String virtualAddress,
                                         String newPublicAddress) 
              throws UnknownHostException {
       InetAddress ia = InetAddress.getByName(virtualAddress);
       if ( ia == null || virtualMap.get(ia) == null ) {
         String address =  (ia == null) ? "unknown" : ia.getHostAddress();
         throw new UnknownHostException("updatePublicIpAddress: host " +
                                         address + " not found");
       }
       ActualAddress aa = virtualMap.get(ia);
       InetAddress newPublicAddr = InetAddress.getByName( newPublicAddress );
       if ( newPublicAddr.equals(aa.getPublicAddress()) ) {
         return false;
       }
       if( db.on() ) {
          db.println("updatePublicIpAddress: BEFORE - " + 
                     aa.toStringWithVirtual() + 
                     "attempting to change to" + newPublicAddr );
       }
       InetAddress oldActual = aa.getActualAddress();
       InetAddress oldPublic = aa.getPublicAddress();
       InetAddress oldSecure = aa.getSecureAddress();
       // Set the actual Address to the public address if they were the same
       // and the update has sent the public address
       // otherwise leave it as is.
       InetAddress newActual =
              ( !oldPublic.equals(oldSecure) &&
                 oldPublic.equals(oldActual) ) ?
                 newPublicAddr : oldActual;
       ActualAddress newAa =
                 new ActualAddress( newActual, 
                                    oldSecure,
                                    newPublicAddr,
                                    aa.getNodeId().intValue() );
       updateMapsWithNewActualAddress(aa, ia, newAa);
       if( db.on() ) {
          db.println("updatePublicIpAddress: AFTER - " +
                     newAa.toStringWithVirtual() );
       }
       return true;
    }

    /**
     * Changing the Node ID in the IpAddressTranslator.
     * Update the virtual and actual Address maps.
     *
     * @param virtualAddress - Virtual address of the node to be queried.
     * @param newNodeId - The new node id to be changed to
     * @throws  UnknownHostException - If entry not found or no mapping exists.
     */
    public void updateNodeId(String virtualAddress,
                             int newNodeId)
              throws UnknownHostException {

       InetAddress ia = InetAddress.getByName(virtualAddress);
       updateNodeId(ia, newNodeId);
    }

    /**
     * Changing the Node ID in the IpAddressTranslator.
     * Update the virtual and actual Address maps.
     *
     * @param ia - Virtual address of the node to be queried.
     * @param newNodeId - The new node id to be changed to
     * @throws  UnknownHostException - If entry not found or the node id is
     *          owned by another mapping.
     */
    public void updateNodeId(InetAddress ia, 
                             int newNodeId) 
              throws UnknownHostException {
       ActualAddress oldAa = virtualMap.get(ia);
       if ( oldAa == null ) {
         throw new UnknownHostException( "updateNodeId: host " +
            ia.getHostAddress() + " not found" );
       }
       // Same id: nothing changes and nothing is checked.
       if ( oldAa.getNodeId().intValue() == newNodeId ) {
           return;
       }
       //See if the new node id already exists, but not with 0 or -1;
       InetAddress newIa = findVirtualAddress( newNodeId );
       if ( newIa != null && newNodeId != DEFAULT_NODE_ID && newNodeId != UNDEFINED_NODE_ID ) {
           ActualAddress newAa = virtualMap.get(newIa);
           throw new UnknownHostException("unable to update " +
                 ia.getHostAddress() + " because the nodeId is owned by " +
                 "actual " + newAa.getIpNodeIdString() + " virtual " +
                 newIa.getHostAddress() );
       }
       if( db.on() ) {
          db.println("updateNodeId: BEFORE - " +
                     oldAa.toStringWithVirtual() );
       }
       ActualAddress newAa = new ActualAddress( oldAa.getActualAddress(),
                                                oldAa.getSecureAddress(),
                                                oldAa.getPublicAddress(),
                                                newNodeId);
       updateMapsWithNewActualAddress(oldAa, ia, newAa);
       if( db.on() ) {
          db.println("updateNodeId: AFTER - " +
                     newAa.toStringWithVirtual() );
       }
    }
    
    /**
     * Both old keys are removed before the new ones are put, so when the virtual address is
     * unchanged the new pair is not deleted. When the feature is disabled, the virtual address
     * becomes the new actual address, keeping the identity mapping.
     */
    private void updateMapsWithNewActualAddress(ActualAddress oldActual,
                                                InetAddress virtualAddress,
                                                ActualAddress newActual ) {
        if ( enabled ) {
           actualMap.remove(oldActual);
           virtualMap.remove(virtualAddress);
           actualMap.put(newActual, virtualAddress);
           virtualMap.put(virtualAddress, newActual);
        }
        else {
           actualMap.remove(oldActual);
           virtualMap.remove(virtualAddress);
           InetAddress newVirtual = newActual.getActualAddress();
           actualMap.put(newActual, newVirtual);
           virtualMap.put(newVirtual, newActual);
        }

    }
    
   /**
    * Copy the secure and public IP addresses associated with one virtual IP 
    * address to the entry of a different virtual IP address.
    *
    * @param toVirtualAddress - Virtual address of the node to be moved to.
    * @param fromVirtualAddress - Virtual address of the node to be moved from.
    * @return  true if the address was changed, otherwise false.
    * @throws  UnknownHostException - If no mapping exists
    */
    public boolean updateActualAddress(String toVirtualAddress,
                                       String fromVirtualAddress) 
                   throws UnknownHostException {
       // The two strings are compared before they are resolved.
       if ( toVirtualAddress.equals(fromVirtualAddress) ) {
           return false;
       }
       if ( (getActualAddress(toVirtualAddress) == null) || 
            (getActualAddress(fromVirtualAddress) == null) ) {
          throw new UnknownHostException("updateActualAddress: host " +
               toVirtualAddress + " or host " + fromVirtualAddress +
               " not found");
       }
       // Read before the updates so that the return value compares the original entries.
       String fromSecure = getSecureAddressDisplay(fromVirtualAddress);
       String toSecure = getSecureAddressDisplay(toVirtualAddress);
       String fromPublic = getPublicAddressDisplay(fromVirtualAddress);
       String toPublic = getPublicAddressDisplay(toVirtualAddress);
       updateSecureIpAddress( toVirtualAddress, getSecureAddressDisplay(fromVirtualAddress) );
       updatePublicIpAddress( toVirtualAddress, getPublicAddressDisplay(fromVirtualAddress) );
       return (!fromSecure.equals(toSecure) || !fromPublic.equals(toPublic));
    }

    /**
     * Check whether a virtual address has a mapping in the virtual to
     * actual map.
     *
     * @param   addrStr - Virtual Address string.
     * @return  true if found in the virtual to actual mapping, false otherwise.
     */
    public boolean isVirtualMapped(String addrStr) {
       
       InetAddress addr = null;
       try {
          addr = InetAddress.getByName( addrStr );
       }
       catch ( UnknownHostException e ) {
          return false;
       }      
       return virtualMap.containsKey( addr );
    }
    
    /**
     *  Remove the mapping of the passed in virtual address from the
     *  translation table.
     *  @param addrStr - ip address to be removed.
     **/
    public void removeVirtual(String addrStr) {
       InetAddress vaddr = null;
       try {
          vaddr = InetAddress.getByName( addrStr );
       }
       catch ( UnknownHostException e ) {
          return;
       }
       // Removes the pair from both maps under the instance lock.
       synchronized( this ) {
          if ( virtualMap.containsKey( vaddr ) ) {
             ActualAddress aa = virtualMap.get(vaddr);
             if( db.on() ) {
                db.println("removeVirtual: removing " + aa.getIpNodeIdString() +
                      " virtual " + addrStr + " from the translation table");
             }
             actualMap.remove(aa);
             virtualMap.remove(vaddr);
          }
       }
    }

   /**
    *  Dump the contents of the address translation table. Iterate through the
    *  table and dump in the format:
    *  <P>
    *  virtual ==> node id, actual ip, public ip, secure ip
    *  <P>
    *  @param db kdebug used for tracking.
    */
    public void dumpAddressTranslations(KDebug db) {
       Iterator iterator = actualMap.entrySet().iterator();
       while (iterator.hasNext()) {
         Map.Entry entry = (Map.Entry) iterator.next();
         InetAddress virtual = (InetAddress) entry.getValue();
         ActualAddress aa =  (ActualAddress) entry.getKey();
         db.println(virtual.getHostAddress() + " ==> " + aa.toString() );
       }
    }


    /**
     * A 128-bit big-endian counter used to hand out virtual addresses
     * between the start and end of the configured range. An exception is
     * thrown when the range is exhausted.
     */
    private static class BigSerial {
       private byte[] bytes = new byte[16];
       private byte[] start;
       private byte[] end;
       public BigSerial() {
          this(IPAddressTranslator.startAddr);
       }
       public BigSerial( byte[] addrStart ) {
          start = addrStart;
          System.arraycopy(addrStart, 0,
                           bytes, bytes.length - addrStart.length,
                           addrStart.length);
          try {
             setEnd( InetAddress.getByName(DEFAULT_END_VIRTUAL_ADDR).getAddress() );
          }
          catch ( UnknownHostException e ) {
          }
       }
       
       public BigSerial( InetAddress addrStart ) {
          this( addrStart.getAddress() );
       }
       
       public byte[] getStart() {
          return start;          
       }

       public byte[] getEnd() {
          return end;          
       }

       public InetAddress getStartAddr() {
          InetAddress addr = null;
          try {
             addr = InetAddress.getByAddress(start);
          }
          catch ( UnknownHostException e ) {
          }
          return addr;
       }

       public InetAddress getEndAddr() {
          InetAddress addr = null;
          try {
            addr = InetAddress.getByAddress(end);
          }
          catch ( UnknownHostException e ) {
          }
          return addr;
       }

       /**
        * A null end keeps the previous end. The new end is stored before the check. The check uses
        * the current counter, which equals the start only until the first increment.
        */
       protected final void setEnd( byte[] addrEnd ) {
          if ( addrEnd != null ) {
             this.end = addrEnd;
             if (compareTo( addrEnd ) > 0) {
                String startAddrStr = getStartAddr().getHostAddress();
                String endAddrStr = getEndAddr().getHostAddress();
                String anyIp = "-any-";
                String msg = KErrorMsg.getString(KEMC.OUT_OF_VIRTUAL_ADDRS,
                                                 anyIp, startAddrStr, endAddrStr);
                db.severe( msg + ". End address is < start address." );
                throw new OutOfVirtualAddressesException( msg,
                                                  anyIp, startAddrStr, endAddrStr );
             }
          }
       }

       protected final void setEnd( InetAddress addr ) {
          //if addr is null, no virtual address range is configured
          setEnd( (addr == null) ? null : addr.getAddress() );
       }

       /**
        * Increment the counter by 1, big endian. Throws if the counter is
        * already past the end of the range.
        */
       protected final void increment(InetAddress addr) {
          // The check happens before stepping, so a counter equal to the end passes and the end
          // address itself is handed out; the call after that throws.
          boolean carry = true;
          if (compareTo(end) > 0) {
             String anyValidIPAddr = addr.getHostAddress();
             String startAddrStr = getStartAddr().getHostAddress();
             String endAddrStr = getEndAddr().getHostAddress();
             String msg = KErrorMsg.getString(KEMC.OUT_OF_VIRTUAL_ADDRS,
                anyValidIPAddr, startAddrStr, endAddrStr);
             db.severe(msg + " If CTM is using the default CTC implementation of "+
               "IIpAddressTranslator, this is probably the root cause of the " +
               "problem. IP address recycling is mandatory in a 24x7 ENMS.");
             throw new OutOfVirtualAddressesException( msg,
                anyValidIPAddr, startAddrStr, endAddrStr );
          }
          for (int i = bytes.length - 1; i >= 0; i--) {
             int x = bytes[i] & 0xff;
             if (carry) {
                x++;
                bytes[i] = (byte)(x & 0xff);          
                carry = (x > 255);
             }
          }
       }
       
       protected final int compareTo(byte[] addr) {
          return compareTo(bytes, addr);
       }
       
       /**
        * Compares as unsigned big-endian numbers. A shorter y is padded with leading zeros, and a
        * null y counts as zero. y must be no longer than x. For example {250,1,2,3} against
        * {240,0,0,0} is positive.
        */
       static int compareTo(byte[] x, byte[] y) {
          int ret = 0;
          int delta = x.length - (y == null ? 0 : y.length);
          for (int i = 0; ret == 0 && i < x.length; i++) {
             int a = x[i] & 0xff;
             int b = (i - delta) < 0 ? 0 : (y[i - delta] & 0xff);
             ret = ComparisonUtil.compare(a, b);
          }
          return ret;
       }
   
       /**
        * @return the low 32 bits of the counter as an IPv4 address
        */
       public InetAddress toInet4Address() {
          byte[] v4Bytes = new byte[4];
          // Only bytes 12 to 15 are used; any higher bytes are ignored.
          System.arraycopy(bytes, 12, v4Bytes, 0, 4);

          InetAddress v4addr = null;
          
          try {
             v4addr = InetAddress.getByAddress(v4Bytes);
          }
          catch (UnknownHostException e) {
             db.println("toInet4Address: UnknownHostException");
             KDebug.printStackTrace(e);                        
          }
          return v4addr;
       }
       
       public InetAddress toInet6Address() {
          InetAddress v6addr = null;
             
          try {
             v6addr = InetAddress.getByAddress(bytes);
          }
          catch (UnknownHostException e) {
             db.println("toInet6Address: UnknownHostException");
             KDebug.printStackTrace(e);
          }
          return v6addr;
       }

       private String toHexDigit(byte b) {
          String result = Integer.toHexString(b & 0xff);
          if (result.length() < 2) {
              result = "0" + result;
          }
          return result;
       }
       
       /**
        * Prints the 16 bytes as eight groups of four lowercase hex digits.
        */
       public String toString() {
          StringBuffer strBuf = new StringBuffer();
          strBuf.append(toHexDigit(bytes[0]));
          strBuf.append(toHexDigit(bytes[1]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[2]));
          strBuf.append(toHexDigit(bytes[3]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[4]));
          strBuf.append(toHexDigit(bytes[5]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[6]));
          strBuf.append(toHexDigit(bytes[7]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[8]));
          strBuf.append(toHexDigit(bytes[9]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[10]));
          strBuf.append(toHexDigit(bytes[11]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[12]));
          strBuf.append(toHexDigit(bytes[13]));
          strBuf.append(' ');
          strBuf.append(toHexDigit(bytes[14]));
          strBuf.append(toHexDigit(bytes[15]));
          return strBuf.toString();
       }
    }

    /**
     * Used as a map key. equals and hashCode cover all four fields, so a lookup must match the
     * secure and public addresses as well as the actual address and the node id.
     */
    private static class ActualAddress {

       private final InetAddress actualIpAddr;
       private final InetAddress secureIpAddr;
       private final InetAddress publicIpAddr;
       private final Integer nodeId;

       public ActualAddress( InetAddress actualAddr, int amaNodeId ) {
          InetAddress secureAddr = null;
          try {
            secureAddr = InetAddress.getByName("0.0.0.0");
          }
          catch( UnknownHostException e ) {
             secureAddr = actualAddr;
          }
          actualIpAddr = actualAddr;
          secureIpAddr = secureAddr;
          publicIpAddr = secureAddr;
          nodeId = new Integer( amaNodeId );
       }

       public ActualAddress( InetAddress actualAddr,
                             InetAddress secureAddr, 
                             InetAddress publicAddr, 
                             int amaNodeId ) {
          actualIpAddr = actualAddr;
          secureIpAddr = secureAddr;
          publicIpAddr = publicAddr;
          nodeId = new Integer( amaNodeId );
       }

       public InetAddress getActualAddress() {
          return actualIpAddr;
       }

       public InetAddress getSecureAddress() {
          return secureIpAddr;
       }

       public InetAddress getPublicAddress() {
          return publicIpAddr;
       }
       
       public Integer getNodeId() {
          return nodeId;

       }

       public int hashCode() {
          int ret = 17;
          ret = (37 * ret) + actualIpAddr.hashCode();
          ret = (37 * ret) + secureIpAddr.hashCode();
          ret = (37 * ret) + publicIpAddr.hashCode();
          ret = (37 * ret) + nodeId.hashCode();
          return ret;
       }

       public boolean equals( Object obj ) {
          if ( obj == null ) {
             return false;
          }
          if ( obj == this ) {
             return true;
          }
          if ( !(obj instanceof ActualAddress) ) {
             return false;
          }
          ActualAddress otherObj = (ActualAddress)obj;

          return
             otherObj.actualIpAddr.equals(actualIpAddr) &&
             otherObj.secureIpAddr.equals(secureIpAddr) &&
             otherObj.publicIpAddr.equals(publicIpAddr) &&
             otherObj.nodeId.equals(nodeId);
       }

       public String getIpNodeIdString() {
          StringBuffer ipNodeIdBuf = new StringBuffer();
          ipNodeIdBuf.append( actualIpAddr.getHostAddress() );
          ipNodeIdBuf.append( '(' );
          ipNodeIdBuf.append( getNodeIdString() );
          ipNodeIdBuf.append( ')' );
          return ipNodeIdBuf.toString();
       }

       /**
        * Eight hex digits, zero-padded: 26 gives "0000001a" and -1 gives "ffffffff".
        */
       public String getNodeIdString() {
          StringBuffer nibidString =
                new StringBuffer ( Integer.toHexString(nodeId.intValue()) );
          while ( nibidString.length() < 8 ) {
             nibidString.insert(0, '0');
          }
          return nibidString.toString();
       }

       /**
        * Runs findVirtualAddress on the singleton, which can re-key an entry with DEFAULT_NODE_ID
        * or UNDEFINED_NODE_ID as a side effect. A lookup failure leaves the virtual part empty.
        */
       public String toStringWithVirtual() {
          String virtual = "";
          try {
              InetAddress virtualInet =
                      IPAddressTranslator.instance().findVirtualAddress(publicIpAddr,
                                                            nodeId.intValue());
              virtual = ( virtualInet == null )
                        ? "unknown" : virtualInet.getHostAddress();
          }
          catch( UnknownHostException e ) {
          }
          return toString() + " virtual " + virtual;
       }

       public String toString() {
          StringBuffer addrString = new StringBuffer();
          addrString
             .append( "node id " + getNodeIdString() +
                      ", actual ip " + actualIpAddr.getHostAddress() +
                      ", public ip " + publicIpAddr.getHostAddress() +
                      ", secure ip " + secureIpAddr.getHostAddress() );
          return addrString.toString();
       }
    }
}
