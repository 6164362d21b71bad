/*
 * Declares MessageBusUtils as an empty class with no members or behaviour.
 */
package com.tallelor.vnaconnectplugin.utils

class MessageBusUtils
