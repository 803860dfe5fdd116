/*
 * Turns a company logo or a user profile image into a cloud File record whose id and local id are
 * the negated entity id, so the image can go through the same local cache as ordinary cloud files.
 * The share methods build that record, look up its cached local copy and delete it.
 */
package de.weldetia.stashcat.utils;

import android.webkit.URLUtil;

import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.user.User;

import java.util.Date;

public class FileFactory
{
    /**
     * Takes the file name that URLUtil.guessFileName derives from the URL and strips the prefix
     * once if present; an empty prefix leaves the name unchanged.
     */
    private static String stripPrefix(String url, @SuppressWarnings("SameParameterValue") String prefix)
    {
        String fileName = URLUtil.guessFileName(url, null, null);
        if (fileName.startsWith(prefix))
        {
            fileName = fileName.substring(prefix.length());
        }
        return fileName;
    }

    public static void shareAttachment(Company attachment)
    {
        if(attachment != null)
        {
            File file = toCloudFile(attachment);
            java.io.File localFile = FileCacheUtils.getLocalFile(file);
            FileCacheUtils.deleteFile(localFile);
        }
    }

    public static void shareProfile(User profile)
    {
        if(profile != null)
        {
            File file = profileToFile(profile);
            java.io.File localFile = FileCacheUtils.getLocalFile(file);
            FileCacheUtils.deleteFile(localFile);
        }
    }

    public static File toCloudFile(Company att)
    {
        String fileName = stripPrefix(att.getLogoUrl(), "");
        File result = new File();
        result.setName(fileName);
        result.setTypeId(att.getId());
        result.setType(ContextType.COMPANY);
        result.setUploadDate(new Date());
        // Negative ids: company 42 becomes id "-42" and local id -42.
        result.setId("-" + att.getId());
        result.setLocalId((int) -att.getId());
        // Takes the text after the last dot, so logo.png gives png; a name with no dot gives the
        // whole name as the extension.
        String extension = fileName.split("\\.")[fileName.split("\\.").length - 1];
        result.setExtension(extension == null ? "" : extension);
        result.setUrl(att.getLogoUrl());
        return result;
    }

    public static File profileToFile(User profile)
    {
        String fileName = stripPrefix(profile.getImage(), "profile-");
        File result = new File();
        result.setName(fileName);
        result.setTypeId(profile.getId());
        result.setType(ContextType.PROFILE);
        // Uses the join time as the upload date, while company records take the current time.
        result.setUploadDate(profile.getTimeJoined());
        // Profile 7 becomes id "-7" through String.valueOf, the same form the company path builds
        // by string concatenation.
        result.setId(String.valueOf(-profile.getId()));
        result.setLocalId((int) -profile.getId());
        String temp = fileName.split("\\.")[fileName.split("\\.").length - 1];
        temp = temp == null ? "" : temp;
        result.setExtension(temp);
        result.setUrl(profile.getImage());
        return result;
    }
}
