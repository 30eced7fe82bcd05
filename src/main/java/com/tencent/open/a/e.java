/*
 * Collects formatted log lines in memory and writes them to a file on a dedicated HandlerThread.
 * a(String) appends each line to g, and when g.a() reaches c().f(), a() posts message 1024.
 * handleMessage then runs f() on that thread, which swaps g with h under the object's lock and
 * writes h to the writer from g(). g() opens a new appending writer only when c().a() names a
 * different file. After b() the thread stops, so later write requests are not processed.
 */
package com.tencent.open.a;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * <p/>
 * 1.提供文件日志的buffer（双份内存）
 * 2.异步写文件日志
 * 3.支持flush
 */
public class e extends i implements Handler.Callback
{
    /**
     * e and f_2 are the two fixed buffer instances; g and h swap between them.
     */
    private volatile c_2 e;

    private volatile c_2 f_2;

    /**
     * g takes new lines while h is the one being written; i() keeps them pointing at different
     * instances.
     */
    private volatile c_2 g;

    private volatile c_2 h;

    private char[] d_3;

    private volatile boolean i = false; //是否正在写

    private g a; //写入文件的配置

    private HandlerThread j; // 异步写文件线程

    private Handler k;

    private FileWriter b; //正在写入的文件writer

    private File c; //当前输出的文件

    public e(int level, boolean debugMode, f formatter, g config)
    {
        super(level, debugMode, formatter);
        a(config);
        e = new c_2();
        f_2 = new c_2();
        g = e;
        h = f_2;
        // d_3 is as long as config.f(), the same value a(String) compares against, and it is
        // passed with every h.a call.
        d_3 = new char[config.f()];
        config.b();
        // Called here to open the first writer now; the return value is dropped because g() also
        // stores the writer in b.
        g();

        j = new HandlerThread(config.c(), config.h()); //log写入线程

        if (j != null)
        {
            j.start();
        }
        // k is created only when the thread runs and has a looper; otherwise it stays null.
        if (j.isAlive() && j.getLooper() != null)
        {
            k = new Handler(j.getLooper(), this); //log写入线程消息处理
        }
    }

    public e(g config)
    {
        this(d.c, true, f.a, config);
    }

    //请求写文件
    public void a()
    {
        if (k.hasMessages(1024))
        {
            k.removeMessages(1024); //如果已有写文件消息，删除，重新发送
        }
        k.sendEmptyMessage(1024);
    }

    public void b()
    {
        // Runs on the writer thread after the writes already asked for, so none is dropped.
        k.post(new Runnable()
        {
            public void run()
            {
                h();
                j.quit();
            }
        });
    }

    @Override
    protected void a(int level, Thread thread, long ts, String tag, String msg, Throwable tr)
    {
        String line = e().a(level, thread, ts, tag, msg, tr);
        a(line);
    }

    //添加一行log到当前buffer
    protected void a(String arg)
    {
        //写入当前buffer
        g.a(arg);

        // Once the threshold is reached, every later line also calls a(), which keeps at most one
        // message 1024 pending.
        if (g.a() >= c().f())
        {
            a();  //写文件标志
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1024:
                f();
                break;
        }
        // Returns true for every message, so codes other than 1024 are consumed without action.
        return true;
    }


    private void f()
    {
        // The swap and the file I/O happen only on thread j.
        if (Thread.currentThread() != j)
        {
            return;
        }
        if (i)  //是否正在写
        {
            return;
        }
        i = true;
        // Swapping first lets new lines go into the other buffer while h is written.
        i(); //交换buffer
        Writer w;
        try
        {
            w = g(); //打开或复用目标文件的writer
            h.a(w, d_3);
        }
        catch (IOException e) //ignore 出错就不写了
        {
        }
        finally
        {
            // Called in finally, so it runs even when g() or h.a throws.
            h.b();
        }

        i = false;
    }

    /**
     * c().a()返回的文件变化时才重新打开新文件
     */
    private Writer g()
    {
        Writer result = null;
        File f = c().a();
        if (f == null)
        {
            // With no target file, the current writer is kept; it may be null before any file has
            // been opened.
            return b;
        }
        if (!f.equals(c)) //文件有变换才写新文件
        {
            c = f;
            //关闭当前的writer文件
            h();
            try
            {
                // Opened in append mode, so earlier content in the same file is kept.
                b = new FileWriter(c, true);
                result = b;
            }
            catch (IOException e)
            {
                //打开失败时返回null
            }
        }
        else
        {
            result = b;
        }
        return result;
    }

    private void h()
    {
        try
        {
            if (b != null)
            {
                b.flush();
                b.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void i()
    {
        synchronized (this)
        {
            // For example, if g is e, afterwards g is f_2 and h is e; a second call restores the
            // first pairing.
            if (g == e)
            {
                g = f_2;
                h = e;
            }
            else
            {
                g = e;
                h = f_2;
            }
        }
    }

    public g c()
    {
        return a;
    }

    public void a(g config)
    {
        this.a = config;
    }

}
