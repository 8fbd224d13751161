/*
 * Chooses avatar drawables and display labels for users, groups and system notices from role, sex
 * and name values. Each method is a stateless lookup: it either sets an image resource on the
 * given ImageView or returns a label string, and the int codes match across methods, so sex 0
 * selects the famale drawables and the label returned by getSex(0).
 */
package com.syrarel.leiapp.message.utils;

import android.widget.ImageView;

import com.syrarel.leiapp.R;

public class UserUtils
{

    public static void setUserAvatar(int role, int sex, ImageView imageView)
    {
        // role 9 is a student; every other role gets the teacher avatar
        if (role != 9)
        {
            // Role 8 and every role besides 9 share these drawables, including roles that getRole
            // labels as administrator.
            if (sex == 0)
                imageView.setImageResource(R.drawable.int_tea_famale);
            else
                imageView.setImageResource(R.drawable.int_tea_male);
        }
        else
        {
            if (sex == 0)
                imageView.setImageResource(R.drawable.int_stu_famale);
            else
                imageView.setImageResource(R.drawable.int_stu_male);
        }
    }

    public static void setGroupAvatar(String groupName, ImageView imageView)
    {
        // The literals sit on the left of equals, so a null groupName falls through to the generic
        // group icon. They are the labels getRole returns for administrator and teacher roles.
        if ("管理员".equals(groupName))
        {
            imageView.setImageResource(R.drawable.contact_manager);
        }
        else if ("教师".equals(groupName))
        {
            imageView.setImageResource(R.drawable.contact_tea);
        }
        else
        {
            imageView.setImageResource(R.drawable.group_icon);
        }
    }

    public static void setSysNoticeAvatar(String msgName, ImageView imageView)
    {
        if ("考试通知".equals(msgName))
        {
            imageView.setImageResource(R.drawable.sys_msg);
        }
        else if ("作业通知".equals(msgName))
        {
            imageView.setImageResource(R.drawable.sys_msg);
        }
        else
        {
            imageView.setImageResource(R.drawable.sys_msg);
        }
    }

    public static String getSex(int sex)
    {
        // Only 0 maps to the first label; any other value, negative ones included, gets the
        // second.
        return sex == 0 ? "女" : "男";
    }

    public static String getRole(int role)
    {
        // 8: teacher, 9: student, anything else: administrator
        return role == 8 ? "教师" : (role == 9 ? "学生" : "管理员");

    }
}
