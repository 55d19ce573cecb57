package com.tridium.batchJob;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The log of one step record, kept in a file under batchJob/ in the working folder.
 */
@NiagaraType
public class BBatchJobStepLogFile extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobStepLogFile.class);

  private BBatchJobStepLogFile(Path file)
  {
    this.file = file;
  }

  /**
   * Write the record's log to its file: one file per job start, step and record.
   */
  public static BBatchJobStepLogFile create(BJobStepDetails details, long jobStartTime)
    throws IOException
  {
    Path file = Paths.get("batchJob", String.valueOf(jobStartTime), details.getStep().getName(), details.getName() + ".log");
    Files.createDirectories(file.getParent());
    Files.write(file, details.getLog().getItems());
    return new BBatchJobStepLogFile(file);
  }

  /**
   * The file's name in this session.
   */
  public String getOrdInSession()
  {
    return file.toString();
  }

  private final Path file;
}
