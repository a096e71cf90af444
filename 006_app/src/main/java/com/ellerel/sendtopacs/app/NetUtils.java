/*
 * Decides whether a client IP matches a set of allowed entries. Each entry may be an IPv4 address,
 * an IPv6 address, a CIDR range or a host name, and each is turned into one or more CIDR strings
 * that Spring Security's IpAddressMatcher checks against the IP. Host names are resolved through
 * DNS at every check.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.utils.Common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * IP address manipulation
 */
public class NetUtils
{
    private static final Logger LOG = LoggerFactory.getLogger(NetUtils.class);

    private NetUtils()
    {
        //
    }

    /**
     * Check if IP adress is in this list of host names and IP address
     * @param rangeList
     * @param ip
     * @return
     */
    public static boolean ipInRange(Set<String> rangeList, String ip)
    {
        // An empty or null set, or a blank IP, matches nothing.
        if (Common.isEmpty(rangeList) || Common.isBlank(ip))
        {
            return false;
        }
        InetAddressValidator validator = new InetAddressValidator();
        for (String hostIp : rangeList)
        {
            Set<String> items = new LinkedHashSet<>();
            if (!hostIp.contains("/"))
            {
                if (validator.isValidInet4Address(hostIp))
                {
                    items.add(hostIp + "/32");
                }
                else if (validator.isValidInet6Address(hostIp))
                {
                    items.add(hostIp + "/128");
                }
                else
                {
                    // Anything else is treated as a host name; if it cannot be resolved, the set
                    // is empty and the entry matches nothing.
                    items = resolveHostNameToCidrNotation(hostIp);
                }
            }
            else
            {
                items.add(hostIp);
            }

            if (items.stream().anyMatch(i -> new IpAddressMatcher(i).matches(ip)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve host name to its addresses in CIDR notation
     * @param hostName
     * @return
     */
    public static Set<String> resolveHostNameToCidrNotation(String hostName)
    {
        Set<String> items = new LinkedHashSet<>();
        try
        {
            // Each resolved address becomes a single-host range, /32 for IPv4 and /128 otherwise;
            // the linked set drops duplicates and keeps lookup order.
            Arrays.stream(InetAddress.getAllByName(hostName)).forEach(i ->
            {
                if (i instanceof Inet4Address inet4Address)
                {
                    items.add(inet4Address.getHostAddress() + "/32");
                }
                else
                {
                    items.add(i.getHostAddress() + "/128");
                }
            });
        }
        catch (UnknownHostException e)
        {
            // A lookup failure is logged and an empty set is returned, not thrown.
            LOG.error("Failed to resolve hot name:{}", hostName, e);
        }
        return items;
    }

}
