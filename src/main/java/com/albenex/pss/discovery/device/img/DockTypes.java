/*
 * Classifies docks: forHwRevision picks a DockType from the start of a hardware revision string,
 * and each DockType carries its DockFamily and an interface bandwidth. The prefixes and the shared
 * bandwidth figures live in the private Constants class.
 */
package com.albenex.pss.discovery.device.img;

public class DockTypes
{
	public enum DockFamily {
	    GENERIC,
		DOCK_CONTROLLER,
		SMART_DOCK
	}

	public enum DockType {
	    GENERIC(DockFamily.GENERIC, Constants.ONE_GIGABIT),
		OLIMEX_OLINUXINO_A20(DockFamily.DOCK_CONTROLLER, Constants.HUNDRED_MEGABIT),
		/**
		 * E048 uses its own figure of 360,000,000 rather than one of the shared constants.
		 */
		E048(DockFamily.DOCK_CONTROLLER, 360_000_000L),
		V500_SMART_DOCK(DockFamily.SMART_DOCK, Constants.ONE_GIGABIT),
		V200_SMART_DOCK(DockFamily.SMART_DOCK, Constants.ONE_GIGABIT),
		VX650_SMART_DOCK(DockFamily.SMART_DOCK, Constants.ONE_GIGABIT);
		private final DockFamily dockFamily;
        private final long interfaceBandwidth;

	    DockType(DockFamily dockFamily, long interfaceBandwidth)
	    {
	        this.dockFamily = dockFamily;
            this.interfaceBandwidth = interfaceBandwidth;
	    }

        public DockFamily getFamily() { return dockFamily; }
        public long getInterfaceBandwidth() { return interfaceBandwidth; }

	    public static DockType forHwRevision(String hwRev)
	    {
	    	if (null == hwRev) {
	    		// forHwRevision returns neither GENERIC nor a default: null input and unmatched
	    		// revisions both give null, so callers must handle null.
	    		return null;
	    	}
	        // Each test is a case-sensitive prefix match, so extra text after the prefix still
	        // matches, but "E048" does not match "e048".
	        if (hwRev.startsWith(Constants.OLIMEX_HARDWARE_REVISION)) {
	            return OLIMEX_OLINUXINO_A20;
	        } else if (hwRev.startsWith(Constants.E048_HARDWARE_REVISION_PREFIX)) {
	            return E048;
            } else if (hwRev.startsWith(Constants.V500_SMART_DOCK_HARDWARE_REVISION_PREFIX)) {
                return V500_SMART_DOCK;
            } else if (hwRev.startsWith(Constants.V200_SMART_DOCK_HARDWARE_REVISION_PREFIX)) {
                return V200_SMART_DOCK;
            } else if (hwRev.startsWith(Constants.VX650_SMART_DOCK_HARDWARE_REVISION_PREFIX)) {
                return VX650_SMART_DOCK;
            }
	    	return null;
	    }
	}

	private static class Constants
    {
        private static final String OLIMEX_HARDWARE_REVISION = "A20-OLinuXino-MICRO";
        private static final String E048_HARDWARE_REVISION_PREFIX = "e048";
        private static final String V500_SMART_DOCK_HARDWARE_REVISION_PREFIX = "e082";
        private static final String V200_SMART_DOCK_HARDWARE_REVISION_PREFIX = "e083";
        private static final String VX650_SMART_DOCK_HARDWARE_REVISION_PREFIX = "e085";
        private static final long HUNDRED_MEGABIT = 100_000_000L;
        private static final long ONE_GIGABIT = 1_000_000_000L;
    }
}
