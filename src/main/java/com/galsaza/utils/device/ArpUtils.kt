/*
 * Lists the IP addresses in the device's neighbour table and resolves a host name for each.
 * getArpIps chooses its source by API level and takes the first field of each line. getArpItems
 * then maps every returned address to an ArpItem.
 */
package com.galsaza.utils.device

import android.os.Build
import com.blankj.utilcode.util.ShellUtils
import com.blankj.utilcode.util.FileIOUtils
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.regex.Pattern

object ArpUtils {
    /**
     * 是否是合法的ip表达式
     */
    @Suppress("SpellCheckingInspection")
    private fun isValidIpv4(ip: String?): Boolean {
        if (ip == null) {
            return false
        }
        // Each octet is either one or two digits, or a value from 100 to 255, so "099" or "256"
        // does not match.
        val pattern = Pattern.compile(
            "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b"
        )
        return pattern.matcher(ip).matches()
    }

    /**
     * 获取arp表里的ip列表
     */
    fun getArpIps() = ArrayList<String>().apply {
        // Any exception stops parsing, and the list keeps only the entries added before it.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val result = ShellUtils.execCmd("ip neigh show", false)
                val msg = result.successMsg
                if (msg.isNotEmpty()) {
                    msg.split("\n").forEach {
                        // The address is the first space-separated field of each line.
                        add(it.split("[ ]+".toRegex())[0])

                    }
                }
            } else {
                FileIOUtils.readFile2String("/proc/net/arp")?.takeIf { it.isNotEmpty() }?.let {
                    // Leading lines containing "IP" (the header) and trailing blank lines are
                    // skipped before fields are taken.
                    it.split("\n").dropWhile { str -> str.contains("IP") }.dropLastWhile { str -> str.isBlank() }
                        .forEach { str ->
                            add(str.split("[ ]+".toRegex())[0])
                        }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 通过arp表的ip列表获取完整的信息
     */
    @JvmStatic
    @Throws(UnknownHostException::class)
    fun getArpItems() = getArpIps().mapTo(ArrayList<ArpItem>()) {
        // For an address literal this does no lookup; reading hostName afterwards attempts a
        // reverse lookup.
        val inetAddress = InetAddress.getByName(it)
        // A host name that is only the ip itself falls back to the canonical host name
        ArpItem(it, inetAddress.hostName.takeUnless { hostName -> isValidIpv4(hostName) } ?: inetAddress.canonicalHostName)
    }
}
