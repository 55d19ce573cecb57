package javax.baja.batchJob;

/**
 * The operation of one run of a batch job, shared by its stages and steps.
 */
public class BatchJobOp
{
}
