/*
 * Acts as a logger front end: a lazily created singleton takes each log call with an integer level
 * and passes every record to h.a.b. It also hands the record to its e writer when a.b.a(d.c,
 * level) returns true. The writer configuration c and its directory are built once in the static
 * initializer, so the directory choice is fixed when the class loads. b() shuts the writer down
 * and clears the instance, and a later call creates a fresh one that shares the same c.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.open.utils.Global;

import java.io.File;

public class b
{
    public static final String d_3 = d.a;

    /**
     * Being volatile, the field lets the double-checked locking in a() publish only a fully built
     * instance.
     */
    public static volatile b a_3 = null;

    protected e b_3;
    /**
     * Static and shared, so an instance created after b() reuses the same configuration and
     * directory.
     */
    protected final static g c;

    static
    {
        int maxLogFileNum = d.s;
        long limitLogFileSize = d.t;
        File logDir = c();

        c = new g(logDir, maxLogFileNum, d.m, d.n,
                d.h, d.o, 10, d.k,
                limitLogFileSize);
    }

    public static b a()
    {
        if (a_3 == null)
        {
            synchronized (b.class)
            {
                if (a_3 == null)
                {
                    a_3 = new b();
                }
            }
        }
        return a_3;
    }

    private b()
    {
        b_3 = new e(c);
    }

    protected void a(int level, String tag, String msg, Throwable tr)
    {
        h.a.b(level, Thread.currentThread(), System.currentTimeMillis(), tag,
                msg, tr);
        // Reading b_3 once into a local means a concurrent d() that nulls the field cannot cause a
        // null dereference between the check and the call.
        e file = b_3;
        if (a.b.a(d.c, level)&&file!=null) //过滤文件上面的日志
        {
            file.b(level, Thread.currentThread(), System.currentTimeMillis(),
                    tag, msg, tr);
        }
    }

    /**
     * The static wrappers use fixed levels 1, 2, 4, 8 and 16, one bit each; the overloads that
     * take a Throwable reuse 2 and 16.
     */
    public static final void a(String tag, String msg)
    {
        a().a(1, tag, msg, null);
    }

    public static final void b(String tag, String msg)
    {
        a().a(2, tag, msg, null);
    }

    public static final void a(String tag, String msg, Throwable tr)
    {
        a().a(2, tag, msg, tr);
    }

    public static final void c(String tag, String msg)
    {
        a().a(4, tag, msg, null);
    }

    public static final void d(String tag, String msg)
    {
        a().a(8, tag, msg, null);
    }

    public static final void e(String tag, String msg)
    {
        a().a(16, tag, msg, null);
    }

    public static final void b(String tag, String msg, Throwable tr)
    {
        a().a(16, tag, msg, tr);
    }

    public static void b()
    {
        synchronized (b.class)
        {
            // a() creates an instance if none exists, and d() runs before the field is cleared.
            a().d();
            if (a_3 != null)
            {
                a_3 = null;
            }
        }
    }

    protected static File c()
    {

        String pkgName = Global.getPackageName();
        if (TextUtils.isEmpty(pkgName))
        {
            pkgName = "default";
        }

        File logDir = null;
        // For example, package "com.x" gives d.i + "/com.x" under whichever root is chosen below.
        String subDir = d.i + File.separator + pkgName;

        a.a_2 config = a.c_2.b();
        //a.c_2.b()的结果大于d.l时写到SD卡，否则写到应用私有目录
        if (config != null && config.c() > d.l)
        {
            logDir = new File(Environment.getExternalStorageDirectory(), subDir);
        }
        else
        {
            logDir = new File(Global.getFilesDir(), subDir);
        }

        return logDir;

    }

    protected void d()
    {
        // The null check makes a repeated d() do nothing, and clearing b_3 stops a(level, ...)
        // from writing to the file again.
        if(b_3!=null){
        	// The write request is queued before b() queues the close, so pending lines reach the
        	// file first.
        	b_3.a();
        	b_3.b();
        	b_3=null;
        }
    }
}
