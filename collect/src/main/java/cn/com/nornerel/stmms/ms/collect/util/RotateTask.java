/*
 * Rotates one paper's thumbnail and cropped image by a given degree, keeps a timestamped copy of
 * each original, stores the MD5 of the rotated cropped image on the paper and saves it. run()
 * takes one of four storage routes: encrypted file names on local disk when the work's
 * ImageEncrypt parameter is 1, Aliyun OSS with the custom-subject key layout, Aliyun OSS with the
 * standard layout, or plain local files. All file work and the save happen inside a block
 * synchronized on the paper id. The exam number is then removed from the shared papers set in
 * finally, whatever the outcome.
 */
package cn.com.nornerel.stmms.ms.collect.util;

import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.constant.SystemConstant;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.commons.utils.OssUtil;
import cn.com.nornerel.stmms.ms.commons.utils.image.ImageCompression;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

/**
 * Each instance carries one paper, one degree and the collaborators it needs, and does its work
 * once in run().
 */
public class RotateTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(RotateTask.class);

	private Paper paper;
	/**
	 * Passed unchanged to every ImageCompression.rotate call for both images.
	 */
	private int degree;
	private PaperRepo paperRepo;
	private SystemConfig systemConfig;
	/**
	 * Set shared with the creator of this task; run() removes this paper's exam number from it
	 * when done, on success or failure.
	 */
	private Set<String> papers;
	ImageConfig imageConfig;
	StudentRepo studentRepo;
	private OssUtil ossUtil;
	private AliYunOssConfig aliYunOssConfig;
	private ImageServerConfig imageServerConfig;

	public RotateTask(Paper paper, int degree, PaperRepo paperRepo, SystemConfig systemConfig,
			Set<String> papers, ImageConfig imageConfig, StudentRepo studentRepo, OssUtil ossUtil, AliYunOssConfig aliYunOssConfig,
					  ImageServerConfig imageServerConfig) {
		this.paper = paper;
		this.degree = degree;
		this.paperRepo = paperRepo;
		this.systemConfig = systemConfig;
		this.papers = papers;
		this.imageConfig = imageConfig;
		this.studentRepo = studentRepo;
		this.ossUtil = ossUtil;
		this.aliYunOssConfig = aliYunOssConfig;
		this.imageServerConfig = imageServerConfig;
	}

	@Override
	public void run() {

		// Serves both as the elapsed-time origin and as the suffix that names backups, e.g.
		// "123_5000.jpg" when start is 5000.
		long start = System.currentTimeMillis();
		try {
			// Only sliceMD5 is read after the branches; the path variables are filled per branch.
			String thumbPath = null;
			String thumbNew = null;
			String imagePath = null;
			String imageNew = null;
			String sliceMD5 = null;

			// The paper's parameter entry in ParamCache.paramMap must exist, or the get(...) calls
			// below throw before any file is touched.
			synchronized (paper.getId()) {
				LOGGER.info("准备生成缩略和裁切旋转图:{}", start);
				// Objects.equals also handles a null ImageEncrypt value, which simply falls
				// through to the other branches.
				if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
					try {
						// The non-test student record must exist, since its id feeds the hashed
						// file name.
						Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(), "0");
						String imageMd5 = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
								paper.getAreaCode(), paper.getExamNumber(), student.getId());
						thumbPath = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator
								+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
								+ imageMd5;

						thumbNew = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator
								+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
								+ imageMd5;

						imagePath = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator
								+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
								+ imageMd5;

						imageNew = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator
								+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
								+ imageMd5;

						// With imagePath ".../abc", the original is ".../abc.jpg" and the working
						// copy is ".../abctemp.jpg" in the same directory.
						String thumbOldPath = thumbPath + ".jpg";
						String thumbTempPath = thumbPath + "temp.jpg";
						File thumbOldFile = new File(thumbOldPath);
						File thumbTempFile = new File(thumbTempPath);

						// The original is copied to the temp file first, so rotation never writes
						// into the only copy.
						InputStream is = new FileInputStream(thumbOldPath);
						OutputStream outputStream = new FileOutputStream(thumbTempPath);
						SystemConstant.writeStream(is, outputStream);
						is.close();
						outputStream.flush();
						outputStream.close();

						ImageCompression.rotate(thumbTempFile, thumbTempFile, degree);

						// The original is moved aside to "<md5>_<start>.jpg" before the rotated
						// temp file takes the original name, so that name is free for the rename.
						thumbOldFile.renameTo(new File(thumbNew + "_" + start + ".jpg"));
						thumbTempFile.renameTo(new File(thumbOldPath));

						// thumbOldFile still points at the original path, so this reads the
						// rotated image fully into memory and writes it back in place.
						InputStream is1 = new ByteArrayInputStream(FileCopyUtils.copyToByteArray(thumbOldFile));
						OutputStream outputStream1 = new FileOutputStream(thumbOldFile);
						SystemConstant.writeStream(is1, outputStream1);
						is1.close();
						outputStream1.flush();
						outputStream1.close();

						String imageOldPath = imagePath + ".jpg";
						String imageTempPath = imagePath + "temp.jpg";
						File imageOldFile = new File(imageOldPath);
						File imageTempFile = new File(imageTempPath);

						// Same copy, rotate, back up, swap and rewrite sequence as the thumbnail,
						// applied to the cropped image.
						InputStream is2 = new FileInputStream(imageOldPath);
						OutputStream outputStream2 = new FileOutputStream(imageTempFile);
						SystemConstant.writeStream(is2, outputStream2);
						is2.close();
						outputStream2.flush();
						outputStream2.close();

						ImageCompression.rotate(imageTempFile, imageTempFile, degree);

						imageOldFile.renameTo(new File(imageNew + "_" + start + ".jpg"));
						imageTempFile.renameTo(new File(imageOldPath));

						InputStream is3 = new ByteArrayInputStream(FileCopyUtils.copyToByteArray(imageOldFile));
						OutputStream outputStream3 = new FileOutputStream(imageOldFile);
						SystemConstant.writeStream(is3, outputStream3);
						is3.close();
						outputStream3.flush();
						outputStream3.close();

						// The hash covers the rotated cropped image now at the original path.
						InputStream is4 = new FileInputStream(imageOldFile);
						sliceMD5 = DigestUtils.md5Hex(is4);
						is4.close();
					} catch (Exception e) {
						throw e;
					}
				}else if (imageConfig.isCustomSubject()  && imageServerConfig.isAliyunOss()) {
					//阿里云OSS

					String thumbDirName = aliYunOssConfig.getThumbDir();
					String imageDirName = aliYunOssConfig.getImageDir();

					// Keeps the part between "<bucket><separator>" and the last "/". With
					// separator "/", bucket "bkt" and dir "x/bkt/a/b/", this gives "a/b". The
					// bucket name must occur in the dir, or substring throws.
					thumbDirName = thumbDirName.substring(thumbDirName.indexOf(aliYunOssConfig.getBucket() + File.separator), thumbDirName.lastIndexOf("/")).replace(aliYunOssConfig.getBucket() + File.separator, "");
					imageDirName = imageDirName.substring(imageDirName.indexOf(aliYunOssConfig.getBucket() + File.separator), imageDirName.lastIndexOf("/")).replace(aliYunOssConfig.getBucket() + File.separator, "");

					StringJoiner thumbSj = new StringJoiner("");
					// Object key such as "a/b/5/MATH/01/123.jpg" for work 5, area 01 and exam
					// number 123 when the separator is "/"; this branch uses the exam number
					// directly as the file name.
					thumbSj.add(thumbDirName).add(File.separator).add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString()).add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber()).add(".jpg");

					StringJoiner thumbNewSj = new StringJoiner("");
					// Backup key: the same layout with "_" plus start before ".jpg".
					thumbNewSj.add(thumbDirName).add(File.separator).add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString()).add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber()).add("_").add(String.valueOf(start)).add(".jpg");

					StringJoiner imageSj = new StringJoiner("");
					imageSj.add(imageDirName).add(File.separator).add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString()).add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber()).add(".jpg");

					StringJoiner imageNewSj = new StringJoiner("");
					imageNewSj.add(imageDirName).add(File.separator).add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString()).add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber()).add("_").add(String.valueOf(start)).add(".jpg");

					// Local working paths, mirroring the key layout under the configured local
					// dirs.
					thumbPath = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator + paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator + paper.getExamNumber() + ".jpg";
					imagePath = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator + paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator + paper.getExamNumber() + ".jpg";

					File thumbFile = ossUtil.ossDownload(thumbSj.toString(), thumbPath );
					File imageFile = ossUtil.ossDownload(imageSj.toString(), imagePath);


					// The downloaded files are rotated into the local paths; the hash and the
					// uploads depend on these results.
					ImageCompression.rotate(thumbFile, new File(thumbPath), degree);
					ImageCompression.rotate(imageFile, new File(imagePath), degree);

					// The MD5 is taken from the local rotated file before upload, so it matches
					// what is stored.
					FileInputStream in = new FileInputStream(new File(imagePath));
					sliceMD5 = DigestUtils.md5Hex(in);
					in.close();


					// The originals are copied to backup keys before the uploads overwrite the
					// original keys; reversing the order would lose the unrotated images.
					ossUtil.ossCopy(thumbSj.toString(), thumbNewSj.toString());
					ossUtil.ossCopy(imageSj.toString(), imageNewSj.toString());




					// Uploads read from the File objects returned by ossDownload, and the local
					// copies are deleted afterwards.
					ossUtil.ossUpload(thumbSj.toString(), new FileInputStream(thumbFile));
					ossUtil.ossUpload(imageSj.toString(), new FileInputStream(imageFile));
					thumbFile.delete();
					imageFile.delete();

				}else if (!imageConfig.isCustomSubject() && imageServerConfig.isAliyunOss()) {//阿里云OSS

					// Defaults to the exam number; name rule 1 replaces it with the hashed name.
					String fileName = paper.getExamNumber();
					// Looked up in every case here because the object keys use the student's work
					// id and area code, while the local paths use the paper's.
					Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(), "0");

					if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
						fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
								student.getAreaCode(), paper.getExamNumber(), student.getId());
					}

					long s0 = System.currentTimeMillis();
					LOGGER.info("===============OSS-生成缩略图、裁切图开始：原文件名{}================", fileName);

					StringJoiner thumbSj = new StringJoiner("/");
					// Keys join with "/" and convert backslashes in the local dir, e.g. dir "img",
					// thumb dir "data\\thumb", work 5, subject MATH, area 01 and file "123" give
					// "img/data/thumb/5/MATH/01/123.jpg".
					thumbSj.add(imageServerConfig.getDir()).add(systemConfig.getThumbDir().replace("\\", "/")).add(String.valueOf(student.getWorkId())).add(paper.getSubject().name()).add(student.getAreaCode()).add(fileName + ".jpg");

					StringJoiner thumbNewSj = new StringJoiner("/");
					thumbNewSj.add(imageServerConfig.getDir()).add(systemConfig.getThumbDir().replace("\\", "/")).add(String.valueOf(student.getWorkId())).add(paper.getSubject().name()).add(student.getAreaCode()).add(fileName + "_" + start + ".jpg");

					StringJoiner imageSj = new StringJoiner("/");
					imageSj.add(imageServerConfig.getDir()).add(systemConfig.getImageDir().replace("\\", "/")).add(String.valueOf(student.getWorkId())).add(paper.getSubject().name()).add(student.getAreaCode()).add(fileName + ".jpg");

					StringJoiner imageNewSj = new StringJoiner("/");
					imageNewSj.add(imageServerConfig.getDir()).add(systemConfig.getImageDir().replace("\\", "/")).add(String.valueOf(student.getWorkId())).add(paper.getSubject().name()).add(student.getAreaCode()).add(fileName + "_" + start + ".jpg");

					// Local paths use File.separator and the paper's own work id and area code.
					thumbPath = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + ".jpg";
					imagePath = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + ".jpg";

					long s1 = System.currentTimeMillis();
					LOGGER.info("OSS-生成缩略图、裁切图：原文件名{}，从OSS下载开始", fileName);
					File thumbFile = ossUtil.ossDownload(thumbSj.toString(), thumbPath );
					File imageFile = ossUtil.ossDownload(imageSj.toString(), imagePath);
					long s2 = System.currentTimeMillis();
					// Durations use integer division, so 1999 ms is logged as 1 second.
					LOGGER.info("OSS-生成缩略图、裁切图：原文件名{}，从OSS下载结束，耗时：{}秒，开始旋转", fileName, (s2 - s1) /1000);

					ImageCompression.rotate(thumbFile, new File(thumbPath), degree);
					ImageCompression.rotate(imageFile, new File(imagePath), degree);
					long s3 = System.currentTimeMillis();
					LOGGER.info("OSS-生成缩略图、裁切图：原文件名{}，旋转结束，耗时：{}秒，原文件重命名开始", fileName, (s3 - s2) /1000 );

					FileInputStream in = new FileInputStream(new File(imagePath));
					sliceMD5 = DigestUtils.md5Hex(in);
					in.close();

					// As in the custom-subject branch, backups are made before the rotated files
					// overwrite the original keys.
					ossUtil.ossCopy(thumbSj.toString(), thumbNewSj.toString());
					ossUtil.ossCopy(imageSj.toString(), imageNewSj.toString());
					long s4 = System.currentTimeMillis();
					LOGGER.info("OSS-生成缩略图、裁切图：原文件名{}，原文件重命名结束，耗时：{}秒，上传旋转图片开始", fileName, (s4 - s3)/1000);


					ossUtil.ossUpload(thumbSj.toString(), new FileInputStream(thumbFile));
					ossUtil.ossUpload(imageSj.toString(), new FileInputStream(imageFile));
					long s5 = System.currentTimeMillis();
					LOGGER.info("OSS-生成缩略图、裁切图：原文件名{}，上传旋转图片结束，耗时：{}秒", fileName, (s5 - s4)/1000);
					LOGGER.info("===============OSS-生成缩略图、裁切图结束：原文件名{}，总耗时：{}秒================", fileName, (s5 - s0)/1000);

					thumbFile.delete();
					imageFile.delete();
				} else {
					// Local disk without encryption: the original is renamed to a timestamped
					// backup, and rotation writes the new image under the original name.
					String fileName = paper.getExamNumber();
					if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
						Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(),
								paper.getExamNumber(), "0");
						fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
								student.getAreaCode(), paper.getExamNumber(), student.getId());
					}

					thumbPath = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + ".jpg";

					// For fileName "123" and start 5000, the backup is ".../123_5000.jpg" next to
					// ".../123.jpg".
					thumbNew = systemConfig.getThumbDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + "_" + start + ".jpg";

					imagePath = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + ".jpg";

					imageNew = systemConfig.getImageDir() + File.separator + paper.getWorkId() + File.separator
							+ paper.getSubject().toString() + File.separator + paper.getAreaCode() + File.separator
							+ fileName + "_" + start + ".jpg";

					LOGGER.info("生成缩略图开始：原文件名{}，新文件名{}", fileName, fileName + "_" + start);
					File thumbFile = new File(thumbPath);
					// Only an existing original is moved and rotated; the rotation reads the
					// backup and writes the original path.
					if (thumbFile.exists()) {
						LOGGER.info("生成缩略图：原文件名{}，重命名为新文件名开始", fileName);
						thumbFile.renameTo(new File(thumbNew));
						LOGGER.info("生成缩略图：原文件名{}，重命名为新文件名结束，开始旋转", fileName);

						InputStream is = new FileInputStream(thumbNew);
						ImageCompression.rotate(new File(thumbNew), new File(thumbPath), degree);
						LOGGER.info("生成缩略图：原文件名{}，旋转结束", fileName);
						is.close();
					}

					// If the original path is empty afterwards, for example because rotation wrote
					// nothing, the backup is renamed back. When the original never existed, there
					// is no backup and this rename does nothing.
					if (!thumbFile.exists()) {
						LOGGER.info("生成缩略图：原文件名{}，目标文件丢失，还原图片开始", fileName);
						new File(thumbNew).renameTo(thumbFile);
						LOGGER.info("生成缩略图：原文件名{}，目标文件丢失，还原图片结束", fileName);
					} else {
						LOGGER.info("生成缩略图：原文件名{}，旋转成功", fileName);

					}
					LOGGER.info("生成缩略图结束：原文件名{}", fileName);

					LOGGER.info("生成裁切图开始：原文件名{}，新文件名{}", fileName, fileName + "_" + start);
					// The cropped image goes through the same move, rotate and restore steps as
					// the thumbnail.
					File imageFile = new File(imagePath);
					if (imageFile.exists()) {
						LOGGER.info("生成裁切图：原文件名{}，重命名为新文件名开始", fileName);
						imageFile.renameTo(new File(imageNew));
						LOGGER.info("生成裁切图：原文件名{}，重命名为新文件名结束，开始旋转", fileName);

						InputStream is = new FileInputStream(imageNew);
						ImageCompression.rotate(new File(imageNew), new File(imagePath), degree);
						LOGGER.info("生成裁切图：原文件名{}，旋转结束", fileName);
						is.close();
					}
					if (!imageFile.exists()) {
						LOGGER.info("生成裁切图：原文件名{}，目标文件丢失，还原图片开始", fileName);
						new File(imageNew).renameTo(imageFile);
						LOGGER.info("生成裁切图：原文件名{}，目标文件丢失，还原图片结束", fileName);
					} else {
						LOGGER.info("生成裁切图：原文件名{}，旋转成功", fileName);
					}
					LOGGER.info("生成裁切图结束：原文件名{}", fileName);

					// If the cropped image is absent here, this throws FileNotFoundException,
					// which is caught below, and the paper is not saved.
					FileInputStream in = new FileInputStream(new File(imagePath));
					sliceMD5 = DigestUtils.md5Hex(in);
					in.close();
				}
				
				long end = System.currentTimeMillis();
				LOGGER.info("生成缩略和裁切旋转图耗时：{},sliceMD5:{}", (end - start) / 1000 + "s", sliceMD5);
				// Reached only when every step above succeeded; the new hash replaces the paper's
				// stored sliceMD5.
				paper.setSliceMD5(sliceMD5);
				paperRepo.save(paper);

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, so the exam number leaves the shared set even after a
			// failure.
			papers.remove(paper.getExamNumber());

		}
	}

}
