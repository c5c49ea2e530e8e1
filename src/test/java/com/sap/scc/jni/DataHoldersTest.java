/*
 * Checks that CpuUsage and DiscUsage report isValid on new objects and stop doing so once a field
 * is set outside its accepted range.
 */
package com.sap.scc.jni;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataHoldersTest
{
    @Test
    void usageIsValidOnlyWithinItsRange()
    {
        CpuUsage cpu = new CpuUsage();
        cpu.usedByAllProcesses = 100;
        assertTrue(cpu.isValid());
        // 101 and -1 both make the CPU usage invalid, while 100 in usedByAllProcesses still counts
        // as valid.
        cpu.usedByProcess = 101;
        assertFalse(cpu.isValid());
        cpu.usedByProcess = -1;
        assertFalse(cpu.isValid());

        DiscUsage disc = new DiscUsage();
        assertTrue(disc.isValid());
        disc.freeSpaceInMB = -1;
        assertFalse(disc.isValid());
    }
}
