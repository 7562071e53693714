/*
 * LogUtils is a static logging helper over android.util.Log that can also append each entry to a
 * log file, with one file per calendar day. The level methods build a tag from the calling class,
 * method and line, send the message to Logcat and, when isSaveLog is on, pass it to point. point
 * writes timestamped lines to a daily file, first calling createLogFile to prune the folder and
 * create the file when needed. The companion flags and paths are shared state: they are set by
 * init or initSaveLog, and the paths stay empty until one of these runs. A separate format helper
 * gives each thread its own Formatter.
 */
package com.qy.commonutils.common

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.Locale

/**
 * The private constructor stops instances from being made, so everything is reached through the
 * companion's static members.
 */
class LogUtils private constructor() {
    companion object {
        /**
         * Every tag starts with this prefix: generateTag adds it only when it is not empty, and
         * the custom-tag overloads always add it.
         */
        private const val CUSTOM_TAG_PREFIX = "XsdLOG" // 自定义TAG前缀
        /**
         * This limits how many entries the log folder may hold, not the size of a file;
         * createLogFile checks it against the whole directory listing.
         */
        private const val MAX_LOG_FILE_SIZE = 30  // 日志文件保留的最大数量
        private const val allowE = true // 是否允许打印ERROR日志
        private const val allowW = true // 是否允许打印警告日志
        /**
         * Stays false until init or initSaveLog runs, so early calls only reach Logcat.
         */
        private var isSaveLog = false // 是否存储日志
        /**
         * SimpleDateFormat keeps mutable internal state, so point locks on each formatter while it
         * formats.
         */
        private val FORMAT_FILE_NAME = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        private val FORMAT_LOG_TIME = SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.ENGLISH)
        private var allowD = true // 是否允许打印调试日志
        private var allowI = true // 是否允许打印信息日志
        private var allowV = true // 是否允许打印详细日志
        private var allowNetWork = true // 是否允许打印网络日志
        /**
         * Both paths end with '/', so point only has to append the day's file name.
         */
        private var PATH_LOG_INFO = "" // 日志文件存放路径
        private var PATH_NETWORK_LOG_INFO = "" // 网络日志文件存放路径


        /**
         * 日志工具类的初始化方法，配置应用程序的日志输出行为。
         *
         * 该方法用于设置日志输出的环境上下文、日志级别，以及日志的保存路径和保存策略。
         * 它还允许用户根据需要启用或禁用不同类型的日志输出（调试、信息、详细、网络）。
         *
         * @param context 应用程序的上下文环境，用于获取文件路径。
         * @param isOutLog 控制是否启用日志输出。为true时，启用调试、信息、详细、网络日志输出；为false时，禁用这些日志输出。
         * @param saveLog 控制是否将日志写入文件。为true时，将日志保存到文件；为false时，不保存日志到文件。
         */
        @JvmStatic
        fun init(context: Context, isOutLog: Boolean, saveLog: Boolean) {
            // Error and warning output do not check any flag that init sets, so they keep printing
            // when isOutLog is false.
            allowD = isOutLog
            allowI = isOutLog
            allowV = isOutLog
            allowNetWork = isOutLog
            isSaveLog = saveLog
            // Application logs and network logs go to separate subfolders of the folder FileUtils
            // returns, so each is pruned on its own.
            PATH_LOG_INFO = FileUtils.getAppLogFile(context).absolutePath + "/AppLog/"
            PATH_NETWORK_LOG_INFO = FileUtils.getAppLogFile(context).absolutePath + "/NetworkLog/"
        }

        /**
         * 初始化保存日志的状态。
         *
         * 此方法用于配置日志保存的路径以及是否启用日志保存功能。
         * 它需要两个参数：Context用于获取应用上下文信息，以确定日志文件的存储路径；
         * Boolean类型变量saveLog用于标记是否启用日志保存功能。
         * 如果saveLog为true，则日志信息将被保存到指定的路径中；
         * 如果为false，则不会保存日志信息。
         *
         * @param context 上下文对象，用于获取日志文件的存储路径。
         * @param saveLog 一个标志位，指示是否启用日志保存功能。
         */
        @JvmStatic
        fun initSaveLog(context: Context, saveLog: Boolean) {
            // Unlike init, this leaves the level flags as they are and only changes file saving.
            isSaveLog = saveLog
            PATH_LOG_INFO = FileUtils.getAppLogFile(context).absolutePath + "/AppLog/"
            PATH_NETWORK_LOG_INFO = FileUtils.getAppLogFile(context).absolutePath + "/NetworkLog/"
        }

        /**
         * 记录网络相关的信息日志。
         * 该函数仅用于记录信息及内容，不返回值。
         * 如果当前不允许网络日志记录，则不会执行任何操作。
         *
         * @param content 需要记录的日志内容。
         */
        @JvmStatic
        fun iNetWork(content: String) {
            // Network content is printed at info level but saved under PATH_NETWORK_LOG_INFO
            // instead of the app log folder.
            if (!allowNetWork) return
            val tag = getTag()
            Log.i(tag, content)
            if (isSaveLog) {
                point(PATH_NETWORK_LOG_INFO, tag, content)
            }
        }

        /**
         * 打印并记录调试信息。
         * 此函数用于输出或记录调试信息，但其行为受`allowD`控制。
         * 如果`allowD`为false，则函数将直接返回而不执行任何操作。
         *
         * @param content 需要打印或记录的调试信息。
         */
        @JvmStatic
        fun d(content: String) {
            // logAndSave is inline, so it adds no stack frame, and getTag still sees the code that
            // called d.
            if (!allowD) return
            logAndSave(Log::d, PATH_LOG_INFO, content)
        }

        @JvmStatic
        fun d1(content: String) {
            d(content)
        }


        /**
         * 打印调试日志信息。
         * 该方法允许记录调试信息的文本内容以及可能的异常信息。
         * 日志信息根据配置可以输出到文件中或不输出。
         *
         * @param content 要记录的调试信息的字符串。
         * @param tr 可能的异常信息，如果存在异常则通过该参数传递。
         */
        @JvmStatic
        fun d(content: String, tr: Throwable) {
            if (!allowD) return
            val tag = getTag()
            // The throwable's stack trace goes only to Logcat; the file line holds just content.
            Log.d(tag, content, tr)
            if (isSaveLog) {
                point(PATH_LOG_INFO, tag, content)
            }
        }

        /**
         * 打印错误日志。
         * 这个方法用于输出错误信息，并且允许用户提供错误的内容。
         * 根据项目配置，还可能将日志保存到文件中。
         *
         * @param content 错误信息的内容，用于描述错误的详细信息。
         */
        @JvmStatic
        fun e(content: String) {
            // No allow flag is checked, so error output cannot be turned off; only saving depends
            // on isSaveLog.
            logAndSave(Log::e, PATH_LOG_INFO, content)
        }

        /**
         * 打印错误日志信息。
         * 该方法不仅记录错误的详细内容，还记录可能的异常信息。
         * 如果项目配置允许，它还会将异常信息保存到文件中。
         *
         * @param content 错误日志的文本内容，用于详细描述错误情况。
         * @param tr 可能的异常对象（可能是Throwable的子类），如果错误与异常相关联。
         */
        @JvmStatic
        fun e(content: String, tr: Throwable) {
            val tag: String = getTag()
            Log.e(tag, content, tr)
            if (isSaveLog) {
                // Here the saved line holds the throwable's message, or its toString when the
                // message is null, not content.
                point(PATH_LOG_INFO, tag, tr.message ?: tr.toString())
            }
        }

        /**
         * 打印并记录信息消息。
         *
         * 此方法用于输出和记录普通的信息消息。只有在allowI为true时才会输出，并且根据配置可能会被记录到文件中。
         *
         * @param content 要打印和记录的信息内容。
         */
        @JvmStatic
        fun i(content: String) {
            if (!allowI) return
            logAndSave(Log::i, PATH_LOG_INFO, content)
        }


        /**
         * 打印信息日志。
         * 该方法主要用于打印应用程序的信息日志，并可选地将其写入到文件中。
         * 使用此方法可以查看程序运行时的状态信息，帮助调试和问题定位。
         *
         * @param content 要打印的信息内容。
         * @param tr 异常对象，如果有的话，其堆栈信息也会被打印出来。
         */
        @JvmStatic
        fun i(content: String, tr: Throwable) {
            // Console output includes the stack trace, but the saved line holds only content.
            if (!allowI) return
            val tag = getTag()
            Log.i(tag, content, tr)
            if (isSaveLog) {
                point(PATH_LOG_INFO, tag, content)
            }
        }

        /**
         * 打印并记录详细信息级别的日志消息。
         * 该方法用于记录详细程度到最高的日志信息。
         * 只有在allowV标志被设置为true时，日志信息才会被打印，这允许开发者在不需要详细日志时关闭此功能。
         *
         * @param content 要打印的日志消息内容。
         */
        @JvmStatic
        fun v(content: String) {
            if (!allowV) return
            logAndSave(Log::v, PATH_LOG_INFO, content)
        }

        /**
         * 打印并记录详细调试信息。
         * 这个函数用于输出和记录详细的内容，包括一个异常对象。
         * 如果配置中允许V级别日志，它会将内容输出到Android的系统日志中，并可能将日志保存到文件中。
         *
         * @param content 要打印和记录的日志内容。
         * @param tr 一个异常对象，提供了关于发生错误的详细信息。
         */
        @JvmStatic
        fun v(content: String, tr: Throwable) {
            // Like i(content, tr): the stack trace goes to Logcat only.
            if (!allowV) return
            val tag: String = getTag()
            Log.v(tag, content, tr)
            if (isSaveLog) {
                point(PATH_LOG_INFO, tag, content)
            }
        }

        /**
         * 打印并保存警告日志信息。
         *
         * 此方法接收一个字符串参数，用于记录或打印警告信息。根据日志配置，这些信息可能只在控制台输出，
         * 也可能被保存到文件中，以便于后续分析和查看。
         *
         * @param content 需要打印或保存的警告日志内容。
         */
        @JvmStatic
        fun w(content: String) {
            // Warnings have no on/off flag, just like errors.
            logAndSave(Log::w, PATH_LOG_INFO, content)
        }

        /**
         * 打印警告日志信息。
         * 这个函数用于在应用程序中打印警告日志，可以附带异常信息，帮助开发者更好地理解应用程序的运行状态。
         *
         * @param content 警告日志的内容，描述了发生的警告情况或潜在问题。
         * @param tr 可能的异常对象，提供了关于警告的详细信息，如堆栈跟踪，有助于问题的定位和解决。
         */
        @JvmStatic
        fun w(content: String, tr: Throwable) {
            // This overload is not gated either, and the saved line leaves out the throwable.
            val tag: String = getTag()
            Log.w(tag, content, tr)
            if (isSaveLog) {
                point(PATH_LOG_INFO, tag, content)
            }
        }

        /**
         * 打印警告日志信息。
         *
         * 该方法用于在系统中打印警告日志，包括异常信息和相关的日志内容，并可选地将其保存到文件中。
         * 主要作用是帮助开发者更好地定位和排查问题。
         *
         * @param tr 异常对象，提供关于可能导致警告的情况的详细信息。
         */
        @JvmStatic
        fun w(tr: Throwable) {
            val tag: String = getTag()
            Log.w(tag, tr)
            if (isSaveLog) {
                // toString gives the class name and message, so the file gets no stack trace.
                point(PATH_LOG_INFO, tag, tr.toString())
            }
        }

        /**
         * 使用自定义标签打印调试日志。
         *
         * 该方法允许开发者使用特定的标签进行日志打印，以便于更好地区分和组织不同来源的日志信息。
         * 日志级别设置为调试，允许在控制台看到详细的调试信息。
         *
         * @param tag 自定义的日志标签，用于标识特定日志来源或模块。
         * @param content 要打印的日志内容。
         */
        @JvmStatic
        fun d(tag: String, content: String) {
            // The custom-tag overloads skip getTag, so the tag has no caller or line info. For
            // example, d("Ble", "x") logs under "XsdLOG:Ble".
            if (!allowD) return
            Log.d("$CUSTOM_TAG_PREFIX:$tag", content)
            if (isSaveLog) {
                point(PATH_LOG_INFO, "$CUSTOM_TAG_PREFIX:$tag", content)
            }
        }

        /**
         * 使用自定义标签打印信息级别的日志。
         * 此方法允许开发者使用指定的标签（tag）来标识日志消息，以便于更好地区分和管理不同来源的日志。
         *
         * @param tag 自定义标签，用于标识日志消息的来源或模块。
         * @param content 要打印的日志消息内容。
         */
        @JvmStatic
        fun i(tag: String, content: String) {
            if (!allowI) return
            Log.i("$CUSTOM_TAG_PREFIX:$tag", content)
            if (isSaveLog) {
                point(PATH_LOG_INFO, "$CUSTOM_TAG_PREFIX:$tag", content)
            }
        }

        /**
         * 打印并记录错误级别的日志信息。
         *
         * 此方法接受一个标签和内容作为参数，用于记录指定类型的错误日志。
         * 它会将日志打印到控制台，并根据配置将日志记录到文件中。
         *
         * @param tag 日志标签，用于标识日志的来源或类别。
         * @param content 日志内容，描述错误的具体信息。
         */
        @JvmStatic
        fun e(tag: String, content: String) {
            // Like e(content), this prints without any flag check.
            Log.e("$CUSTOM_TAG_PREFIX:$tag", content)
            if (isSaveLog) {
                point(PATH_LOG_INFO, "$CUSTOM_TAG_PREFIX:$tag", content)
            }
        }

        /**
         * 使用自定义标签打印警告级别的日志消息。
         *
         * 该方法允许开发者使用特定的标签和内容来打印警告信息。
         * 如果设置了保存日志标志，则日志也会被保存到指定的文件中。
         *
         * @param tag 日志标签，用于标识日志的来源或分类。
         * @param content 日志的具体内容。
         */
        @JvmStatic
        fun w(tag: String, content: String) {
            // Only isSaveLog can change what this does; there is no level flag for warnings.
            Log.w("$CUSTOM_TAG_PREFIX:$tag", content)
            if (isSaveLog) {
                point(PATH_LOG_INFO, "$CUSTOM_TAG_PREFIX:$tag", content)
            }
        }

        /**
         * 使用自定义标签打印详细信息。
         *
         * 该方法允许开发者使用指定的标签和内容来记录详细的调试信息。
         * 这对于那些专注于特定模块或功能的调试信息非常有用。
         *
         * @param tag 日志标签，用于标识信息的来源或类别。
         * @param content 要打印的详细内容。
         */
        @JvmStatic
        fun v(tag: String, content: String) {
            // The V flag gates both the console output and the file write.
            if (!allowV) return
            Log.v("$CUSTOM_TAG_PREFIX:$tag", content)
            if (isSaveLog) {
                point(PATH_LOG_INFO, "$CUSTOM_TAG_PREFIX:$tag", content)
            }
        }

        @JvmStatic
        @SuppressLint("MissingPermission")
        fun outLogD(gatt: BluetoothGatt?) {
            // A null gatt is reported as an error and nothing else is printed.
            if (gatt == null) {
                e("OutLogD gatt == null")
                return
            }
            // Each service UUID is printed through d, followed by its characteristics indented
            // with " ->". Because of this, nothing is printed when allowD is false.
            val services = gatt.services
            services?.forEach { service ->
                d("蓝牙服务: ${service.uuid}")
                service.characteristics?.forEach { chara ->
                    d(" ->蓝牙特征: ${chara.uuid}")
                }
            }
        }

        private fun getTag(): String {
            // Index 4 is a fixed stack depth, meant to skip the stack-trace frames, getTag itself
            // and the one LogUtils method that called it. Any extra wrapper frame moves the caller
            // that gets reported.
            val caller = Thread.currentThread().stackTrace[4]
            return generateTag(caller)

        }

        private fun generateTag(caller: StackTraceElement): String {
            // A class name with no dot is kept whole, and nested classes keep their '$' part.
            val className = caller.className
            val simpleName = className.substringAfterLast('.')
            val tag = "$simpleName.${caller.methodName}(Line:${caller.lineNumber})"
            return if (CUSTOM_TAG_PREFIX.isEmpty()) tag else "$CUSTOM_TAG_PREFIX:$tag"
        }

        /**
         * 记录并保存日志消息。
         *
         * 该方法用于在Android系统中统一处理日志记录和保存，它接受一个日志记录函数、一个路径和一个消息内容作为参数。
         * 日志记录函数用于输出日志消息，路径用于保存日志文件。如果日志保存功能被启用，则消息内容将被保存到指定路径的文件中。
         *
         * @param logger 日志记录函数，用于输出日志消息。它接受两个字符串参数：标签和消息，返回一个整数。
         * @param path 日志文件的保存路径。
         * @param content 日志消息的内容。这是实际需要记录和保存的信息。
         */
        private inline fun logAndSave(
            logger: (String, String) -> Int,
            path: String,
            content: String
        ) {
            // This runs inline in the caller, so the stack depth that getTag expects stays the
            // same as with a direct call.
            val tag = getTag()
            logger(tag, content)
            if (isSaveLog) {
                point(path, tag, content)
            }
        }

        /**
         * 将带有时间戳的日志消息写入到指定路径的文件中。
         *
         * 该方法用于记录应用程序的日志信息，将日志消息以特定格式记录到文件中。
         * 只有当SD卡可用时，该方法才会执行写入操作。
         *
         * @param path 日志文件的存储路径。
         * @param tag 日志消息的标签，用于标识消息的来源。
         * @param msg 日志消息的内容。
         */
        private fun point(
            path: String,
            tag: String,
            msg: String
        ) {
            // When external storage is neither mounted nor present, the entry is logged to Logcat
            // only.
            if (!isSDAva()) {
                return
            }
            val date = Date()
            // One Date is used for both the file name and the timestamp, so an entry made at
            // midnight lands in the file that matches its time.
            val filePath = path + synchronized(FORMAT_FILE_NAME) { FORMAT_FILE_NAME.format(date) } + ".log"
            val file = File(filePath)
            // createLogFile runs only when the day's file is missing, so pruning happens at most
            // once per new file in each folder.
            if (!file.exists()) {
                createLogFile(filePath)
            }
            val time = synchronized(FORMAT_LOG_TIME) { FORMAT_LOG_TIME.format(date) }
            // The writer opens in append mode, and use closes it after each line. Each line has
            // the form "[yyyy-MM-dd HH:mm:ss] tag msg" followed by CRLF. Nothing catches IO
            // exceptions, so a failure to open the file reaches the code that called the log
            // method.
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, true))).use { out ->
                out.write("$time $tag $msg\r\n")
            }
        }

        /**
         * 创建并准备一个目录路径用于存储日志文件。
         *
         * 该方法首先解析给定的文件路径，确定其父目录路径。然后检查父目录及文件的存在情况，
         * 如果日志文件数量超过最大限制，则删除最旧的日志文件。最后，如果目录或文件不存在，
         * 则创建必要的目录结构和文件。
         *
         * @param path 日志文件的路径。
         */
        private fun createLogFile(path: String) {
            // 查找最后一个 '/' 的位置，以确定父目录的路径
            val parentPath = path.substring(0, path.lastIndexOf('/'))
            // The paths end in '/', so cutting at the last '/' gives the AppLog or NetworkLog
            // folder.
            val file = File(path)
            val parentFile = File(parentPath)
            // Every entry in the folder counts toward the limit. With 31 files, the oldest by
            // lastModified is deleted, leaving 30, and the new day's file brings the count back to
            // 31. So the folder settles at 31 files.
            if (parentFile.exists()) {
                parentFile.listFiles()?.also { files ->
                    if (files.size > MAX_LOG_FILE_SIZE) {
                        files.minByOrNull { it.lastModified() }?.delete()
                    }
                }
            }
            // mkdirs creates the missing folders first; the results of both calls are ignored.
            if (!file.exists()) {
                // 创建目录及其父目录（如果需要）
                parentFile.mkdirs()
                // 在父目录中创建文件
                file.createNewFile()
            }
        }

        // 检查SD卡是否挂载
        private fun isSDAva(): Boolean {
            // Either check is enough. A mounted state or an existing external storage directory
            // both allow writing to go ahead.
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                    || Environment.getExternalStorageDirectory().exists()
        }

        // 线程安全的可重用格式化器实例
        private val threadLocalFormatter = ThreadLocal.withInitial { ReusableFormatter() }
        // 内部类，用于优化的字符串格式化
        private class ReusableFormatter {
            private val builder: StringBuilder = StringBuilder()
            /**
             * The Formatter writes into builder, which is why format reads and then clears
             * builder.
             */
            private val formatter: Formatter = Formatter(builder, Locale.ENGLISH)

            /**
             * 格式化字符串消息。
             *
             * 此方法用于格式化带有参数的字符串消息。它接受一个格式字符串与相应的参数，
             * 并返回格式化后的字符串。此方法不是静态的，因此可以在类实例上使用。
             * 它在处理消息格式化时，内部使用了`formatter`对象，并返回构建后的`builder`字符串的内容。
             *
             * @param msg 待格式化的消息字符串。可以包含格式说明符。
             * @param args 用于替换消息字符串中格式说明符的值。
             * @return 格式化后的字符串。
             */
            fun format(msg: String, vararg args: Any?): String {
                // The output is appended to builder. Clearing it after toString means the next
                // call starts from an empty buffer.
                formatter.format(msg, *args)
                return builder.toString().also { builder.clear() }
            }
        }

        /**
         * 根据提供的消息和参数格式化字符串。
         *
         * 此方法用于高效地格式化字符串，其中msg是格式化字符串，args是用于格式化的参数。
         * 它使用线程安全的格式化器来处理每次格式化操作，确保在多线程环境下的正确性能。
         *
         * @param msg 格式化字符串的模板，包含格式说明符。
         * @param args 用于替换格式说明符的参数。
         * @return 格式化后的字符串。
         */
        @JvmStatic
        fun format(msg: String, vararg args: Any?): String =
            threadLocalFormatter.get()!!.format(msg, *args)

    }
}
